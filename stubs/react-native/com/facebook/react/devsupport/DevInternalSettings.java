// Stand-in for React Native's DevInternalSettings (the React Native runtime cannot run on the JVM).
package com.facebook.react.devsupport;

/** Developer support settings; kept here, as nothing loads a bundle. */
public class DevInternalSettings {

    private boolean mBundleDeltasEnabled;

    public void setBundleDeltasEnabled(boolean enabled) {
        mBundleDeltasEnabled = enabled;
    }
}
