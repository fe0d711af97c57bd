/*
 * Registers the download module with React Native: each call returns a list holding one new module
 * for the given context, and no view managers.
 */
package dk.melnetix.eReolen.NativeModules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class PublicationDownloadServicePackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val modules = ArrayList<NativeModule>()
        modules.add(PublicationDownloadServiceModule(reactContext))
        return modules
    }
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
