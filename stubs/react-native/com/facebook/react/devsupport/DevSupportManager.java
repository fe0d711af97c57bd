// Stand-in for React Native's DevSupportManager (the React Native runtime cannot run on the JVM).
package com.facebook.react.devsupport;

import androidx.annotation.Nullable;

/** Developer support (reload, dev menu, bundle loading from a packager); holds its settings. */
public class DevSupportManager {

    private final @Nullable DevInternalSettings mDevSettings;

    public DevSupportManager(@Nullable DevInternalSettings devSettings) {
        mDevSettings = devSettings;
    }

    /** The settings, or null when developer support is off. */
    public @Nullable DevInternalSettings getDevSettings() {
        return mDevSettings;
    }
}
