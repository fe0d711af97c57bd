// Stand-in for React Native Firebase's Crashlytics package (it builds only against React Native
// itself, and its JavaScript side is not part of this code): it registers nothing.
package io.invertase.firebase.fabric.crashlytics;

import com.facebook.react.ReactPackage;

public class RNFirebaseCrashlyticsPackage implements ReactPackage {
}
