/*
 * Registers the reader with React Native: it adds no native modules and one view manager,
 * EReolenReaderManager, created anew on each createViewManagers call.
 */
package dk.melnetix.eReolen.EReolenReader

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class EReolenReaderPackage : ReactPackage {
        override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> = emptyList<NativeModule>().toMutableList()

        override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> = listOf(
                EReolenReaderManager()
        ).toMutableList()
}
