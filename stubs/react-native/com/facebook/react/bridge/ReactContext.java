// Stand-in for React Native's ReactContext (the React Native runtime cannot run on the JVM).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.Nullable;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context native code shares with the JavaScript side: the current activity, and the
 * JavaScript modules that native code calls (events to JavaScript). Whoever plays the JavaScript
 * side registers with {@link #addJSListener}.
 */
public class ReactContext extends ContextWrapper {

    private final List<Object> mJSListeners = new CopyOnWriteArrayList<>();
    private @Nullable Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public @Nullable Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(@Nullable Activity activity) {
        mCurrentActivity = activity;
    }

    /**
     * Registers a listener that receives every call made on getJSModule(X) for each JavaScript
     * module interface X it implements (for example RCTDeviceEventEmitter, RCTEventEmitter).
     */
    public void addJSListener(Object listener) {
        mJSListeners.add(listener);
    }

    /** The JavaScript module: each call on it goes to every registered listener of its type. */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                (proxy, method, args) -> {
                    for (Object listener : mJSListeners) {
                        if (jsInterface.isInstance(listener)) {
                            method.invoke(listener, args);
                        }
                    }
                    return null;
                }));
    }
}
