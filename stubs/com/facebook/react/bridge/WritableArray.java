// Stand-in for React Native's WritableArray (with ReadableArray's toArrayList).
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array that native code fills and JavaScript receives. */
public interface WritableArray {

    void pushString(String value);

    ArrayList<Object> toArrayList();
}
