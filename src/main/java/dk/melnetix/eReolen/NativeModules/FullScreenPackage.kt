/*
 * React Native receives from createNativeModules a list holding a single FullScreenModule bound to
 * the context it passes, and from createViewManagers a new empty list.
 */
package dk.melnetix.eReolen.NativeModules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the "FullScreen" module with React Native; it provides no native views.
 */
class FullScreenPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        val modules: MutableList<NativeModule> = ArrayList()
        modules.add(FullScreenModule(reactContext))
        return modules
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        return ArrayList()
    }
}
