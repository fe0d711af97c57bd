// Stand-in for PackageList, the autolinking list that React Native's build generates from the
// app's JavaScript dependencies (which are not part of this code).
package com.facebook.react;

import java.util.ArrayList;

/** The autolinked packages; with no JavaScript dependencies here, the list starts empty. */
public class PackageList {

    public PackageList(ReactNativeHost reactNativeHost) {
    }

    /** A new list each call, so the caller may add its own packages to it. */
    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
