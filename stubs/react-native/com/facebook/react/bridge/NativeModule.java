// Stand-in for React Native's NativeModule (the React Native runtime cannot run on the JVM).
package com.facebook.react.bridge;

/** A native module that JavaScript calls by its name. */
public interface NativeModule {
    String getName();

    /** Called by the host once every module of every package has been created. */
    void initialize();
}
