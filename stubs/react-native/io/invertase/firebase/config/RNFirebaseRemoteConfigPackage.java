// Stand-in for React Native Firebase's remote config package (it builds only against React Native
// itself, and its JavaScript side is not part of this code): it registers nothing.
package io.invertase.firebase.config;

import com.facebook.react.ReactPackage;

public class RNFirebaseRemoteConfigPackage implements ReactPackage {
}
