/*
 * Defines a React native module that only reports its name; EReolenPlayerPackage does not return
 * it.
 */
package dk.melnetix.eReolen.EReolenPlayer

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class EReolenPlayerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
  private val context = reactContext
  override fun getName(): String {
    return "EReolenPlayerMoodule"
  }
}
