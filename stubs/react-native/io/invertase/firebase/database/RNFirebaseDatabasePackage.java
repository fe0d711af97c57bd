// Stand-in for React Native Firebase's database package (it builds only against React Native
// itself, and its JavaScript side is not part of this code): it registers nothing.
package io.invertase.firebase.database;

import com.facebook.react.ReactPackage;

public class RNFirebaseDatabasePackage implements ReactPackage {
}
