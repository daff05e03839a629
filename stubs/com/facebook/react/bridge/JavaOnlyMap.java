// Stand-in for React Native's JavaOnlyMap: a ReadableMap held in plain Java.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class JavaOnlyMap implements ReadableMap {

    private final Map<String, Object> values = new HashMap<>();

    /** Keys and values alternate: of("width", 800, "languageCode", "en"). */
    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        // An odd count throws ArrayIndexOutOfBoundsException, not React Native's
        // IllegalArgumentException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Override
    public int getInt(String name) {
        return ((Number) values.get(name)).intValue();
    }

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) values.get(name);
    }
}
