// Stand-in for React Native's LifecycleEventListener (the React Native runtime cannot run on the JVM).
package com.facebook.react.bridge;

/** Receives the host activity's resume, pause and destroy. */
public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
