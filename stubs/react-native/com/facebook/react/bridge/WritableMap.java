// Stand-in for React Native's WritableMap (the React Native runtime cannot run on the JVM).
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** A map native code fills to hand to JavaScript (and JavaScript's side fills to hand to native code). */
public interface WritableMap extends ReadableMap {
    void putString(String key, @Nullable String value);

    void putDouble(String key, double value);

    void putMap(String key, @Nullable ReadableMap value);
}
