// Stand-in for react-native-safe-area-context's package (it builds only against React Native
// itself, and its JavaScript side is not part of this code): it registers nothing.
package com.th3rdwave.safeareacontext;

import com.facebook.react.ReactPackage;

public class SafeAreaContextPackage implements ReactPackage {
}
