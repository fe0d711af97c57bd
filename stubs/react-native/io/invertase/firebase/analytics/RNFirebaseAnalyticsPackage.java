// Stand-in for React Native Firebase's analytics package (it builds only against React Native
// itself, and its JavaScript side is not part of this code): it registers nothing.
package io.invertase.firebase.analytics;

import com.facebook.react.ReactPackage;

public class RNFirebaseAnalyticsPackage implements ReactPackage {
}
