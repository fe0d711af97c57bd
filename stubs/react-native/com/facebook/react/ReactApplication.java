// Stand-in for React Native's ReactApplication (the React Native runtime cannot run on the JVM).
package com.facebook.react;

/** An Application that hosts React Native through its {@link ReactNativeHost}. */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
