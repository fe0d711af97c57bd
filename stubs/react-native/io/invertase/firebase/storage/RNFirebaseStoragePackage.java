// Stand-in for React Native Firebase's storage package (it builds only against React Native
// itself, and its JavaScript side is not part of this code): it registers nothing.
package io.invertase.firebase.storage;

import com.facebook.react.ReactPackage;

public class RNFirebaseStoragePackage implements ReactPackage {
}
