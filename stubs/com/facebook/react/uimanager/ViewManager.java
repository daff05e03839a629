// Stand-in for React Native's ViewManager: only named by ReactPackage; this library has no views.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
