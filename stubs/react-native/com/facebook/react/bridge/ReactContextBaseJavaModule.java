// Stand-in for React Native's ReactContextBaseJavaModule (the React Native runtime cannot run on the JVM).
package com.facebook.react.bridge;

import android.app.Activity;

import androidx.annotation.Nullable;

/** Base of native modules that need the React context and its current activity. */
public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    @Override
    public void initialize() {
    }

    protected final @Nullable Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }
}
