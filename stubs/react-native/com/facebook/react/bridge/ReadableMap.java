// Stand-in for React Native's ReadableMap (the React Native runtime cannot run on the JVM).
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.HashMap;

/** A map passed between JavaScript and native code. */
public interface ReadableMap {
    boolean hasKey(String name);

    /** The string under name, or null when there is none. */
    @Nullable String getString(String name);

    /** The map under name, or null when there is none. */
    @Nullable ReadableMap getMap(String name);

    /** A copy of the entries, for whoever plays the JavaScript side. */
    HashMap<String, Object> toHashMap();
}
