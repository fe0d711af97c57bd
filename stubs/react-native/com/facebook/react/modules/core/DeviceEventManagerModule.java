// Stand-in for React Native's DeviceEventManagerModule (the React Native runtime cannot run on the JVM).
package com.facebook.react.modules.core;

import androidx.annotation.Nullable;

/** Holds the JavaScript module that receives device events. */
public class DeviceEventManagerModule {

    /** JavaScript module receiving events that are not tied to a view. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, @Nullable Object data);
    }
}
