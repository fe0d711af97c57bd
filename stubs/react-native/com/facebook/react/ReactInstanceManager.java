// Stand-in for React Native's ReactInstanceManager (the React Native runtime cannot run on the JVM).
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.devsupport.DevInternalSettings;
import com.facebook.react.devsupport.DevSupportManager;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the React context with every package's native modules and view managers, and tracks the
 * current activity. The modules and view managers are reachable here for whoever plays the
 * JavaScript side.
 */
public class ReactInstanceManager {

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final DevSupportManager mDevSupportManager;
    private @Nullable ReactApplicationContext mCurrentReactContext;
    private final List<NativeModule> mNativeModules = new ArrayList<>();
    private final List<ViewManager<?, ?>> mViewManagers = new ArrayList<>();

    ReactInstanceManager(Application application, List<ReactPackage> packages, boolean useDeveloperSupport) {
        mApplication = application;
        mPackages = packages;
        // Without developer support there are no dev settings, as in a release build.
        mDevSupportManager = new DevSupportManager(useDeveloperSupport ? new DevInternalSettings() : null);
    }

    public DevSupportManager getDevSupportManager() {
        return mDevSupportManager;
    }

    /**
     * Called when a ReactActivity is created. The first call creates the context and, package by
     * package, the modules (then initialized) and view managers; every call makes activity the
     * current activity.
     */
    public void onHostCreate(Activity activity) {
        // Builds the context at once on the calling thread, unlike React Native, which builds it
        // in the background and not in onHostCreate.
        if (mCurrentReactContext == null) {
            ReactApplicationContext reactContext = new ReactApplicationContext(mApplication);
            for (ReactPackage reactPackage : mPackages) {
                mNativeModules.addAll(reactPackage.createNativeModules(reactContext));
                mViewManagers.addAll(reactPackage.createViewManagers(reactContext));
            }
            for (NativeModule module : mNativeModules) {
                module.initialize();
            }
            mCurrentReactContext = reactContext;
        }
        mCurrentReactContext.setCurrentActivity(activity);
    }

    /** Called when a ReactActivity is destroyed: it stops being the current activity. */
    public void onHostDestroy(Activity activity) {
        // Unlike React Native, no LifecycleEventListener hears of the destroy here.
        if (mCurrentReactContext != null && mCurrentReactContext.getCurrentActivity() == activity) {
            mCurrentReactContext.setCurrentActivity(null);
        }
    }

    public @Nullable ReactApplicationContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public List<NativeModule> getNativeModules() {
        return mNativeModules;
    }

    public List<ViewManager<?, ?>> getViewManagers() {
        return mViewManagers;
    }
}
