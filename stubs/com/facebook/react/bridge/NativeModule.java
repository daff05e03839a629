// Stand-in for React Native's NativeModule.
package com.facebook.react.bridge;

/** A module that JavaScript reaches by its name. */
public interface NativeModule {

    String getName();
}
