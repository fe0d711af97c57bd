// Stand-in for React Native's Arguments (the React Native runtime cannot run on the JVM).
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * Creates bridge maps kept in a plain Java HashMap in this stub, unlike React Native, whose
 * createMap returns a WritableNativeMap held by native code.
 */
public class Arguments {

    public static WritableMap createMap() {
        return new HashWritableMap();
    }

    /** A WritableMap kept in a HashMap. */
    private static class HashWritableMap implements WritableMap {
        private final HashMap<String, Object> mMap = new HashMap<>();

        @Override
        public boolean hasKey(String name) {
            return mMap.containsKey(name);
        }

        @Override
        public @Nullable String getString(String name) {
            return (String) mMap.get(name);
        }

        @Override
        public @Nullable ReadableMap getMap(String name) {
            return (ReadableMap) mMap.get(name);
        }

        @Override
        public HashMap<String, Object> toHashMap() {
            return new HashMap<>(mMap);
        }

        @Override
        public void putString(String key, @Nullable String value) {
            mMap.put(key, value);
        }

        @Override
        public void putDouble(String key, double value) {
            mMap.put(key, value);
        }

        @Override
        public void putMap(String key, @Nullable ReadableMap value) {
            mMap.put(key, value);
        }

        @Override
        public String toString() {
            return mMap.toString();
        }
    }
}
