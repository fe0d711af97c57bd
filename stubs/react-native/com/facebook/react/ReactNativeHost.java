// Stand-in for React Native's ReactNativeHost (the React Native runtime cannot run on the JVM).
package com.facebook.react;

import android.app.Application;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * The application's hold on React Native: says which packages to load and whether developer
 * support is on, and keeps the one {@link ReactInstanceManager}.
 */
public abstract class ReactNativeHost {

    private final Application mApplication;
    private @Nullable ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    /** Creates the instance manager on the first call, asking {@link #getPackages()} once. */
    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager =
                    new ReactInstanceManager(mApplication, getPackages(), getUseDeveloperSupport());
        }
        return mReactInstanceManager;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    /** The JavaScript bundle's entry module; the app's JavaScript is not part of this code. */
    protected abstract String getJSMainModuleName();
}
