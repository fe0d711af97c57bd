// Stand-in for React Native's ReactActivity (the React Native runtime cannot run on the JVM).
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

/**
 * The activity that shows the React root view. On create it shows an empty root view (the app's
 * JavaScript, which would render into it, is not part of this code) and has the host create every
 * package's modules and view managers.
 */
public abstract class ReactActivity extends AppCompatActivity {

    /** The name of the JavaScript component that would render into the root view. */
    protected @Nullable String getMainComponentName() {
        return null;
    }

    /**
     * Unlike React Native's, this activity never passes resume, pause, activity results or new
     * intents on to module listeners.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        getReactNativeHost().getReactInstanceManager().onHostCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactNativeHost().getReactInstanceManager().onHostDestroy(this);
    }

    /**
     * A view intent with a link goes to JavaScript as Linking's "url" event ({url}), as React
     * Native hands new intents on.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ReactContext reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        if (reactContext != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            WritableMap event = Arguments.createMap();
            event.putString("url", intent.getDataString());
            reactContext.getJSModule(RCTDeviceEventEmitter.class).emit("url", event);
        }
    }

    /** With no JavaScript to handle back, back always takes the default path. */
    @Override
    public void onBackPressed() {
        invokeDefaultOnBackPressed();
    }

    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }
}
