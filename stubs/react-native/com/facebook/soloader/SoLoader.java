// Stand-in for SoLoader, which unpacks and loads React Native's JNI libraries (they cannot run on
// the JVM, and this host needs none).
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {

    /** Nothing to load: the stand-in host has no native libraries. */
    public static void init(Context context, boolean nativeExopackage) {
    }
}
