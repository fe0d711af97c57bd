// Stand-in for React Native's RCTEventEmitter (the React Native runtime cannot run on the JVM).
package com.facebook.react.uimanager.events;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.WritableMap;

/** JavaScript module receiving view events; targetTag is the id of the view that sends it. */
public interface RCTEventEmitter {
    void receiveEvent(int targetTag, String eventName, @Nullable WritableMap event);
}
