/*
 * Registers the player with React Native: createNativeModules returns no modules, and
 * createViewManagers returns a list holding one EReolenPlayerManager, created anew on each call.
 */
package dk.melnetix.eReolen.EReolenPlayer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Arrays
import java.util.Collections

class EReolenPlayerPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    return Collections.emptyList<NativeModule>()
  }

  override fun createViewManagers(
      reactContext: ReactApplicationContext

  ): MutableList<ViewManager<*, *>> {
    return Arrays.asList<ViewManager<*, *>>(EReolenPlayerManager())
  }
}
