/*
 * Exposes a publication download service to React Native JavaScript, taking commands in and
 * sending events out. At construction, the module gets the service for the app context and
 * registers one listener. That listener turns each download callback into a device event named
 * after the module plus the callback, carrying the publication id. Every JavaScript call builds an
 * order for the given identifier in the live environment, then either acts at once or runs on a
 * background coroutine. State queries answer through a promise, while errors from starting a
 * download arrive on the same error event the service callbacks use.
 */
package dk.melnetix.eReolen.NativeModules

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.evnedor.readercomponent.common.Environment
import com.evnedor.readercomponent.model.DownloadErrorType
import com.evnedor.readercomponent.model.EvnedorBookOrder
import com.evnedor.readercomponent.services.PublicationDownloadService
import dk.melnetix.eReolen.ImageStorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The context is kept for the base class, for emitting events and for deleting stored images.
 */
class PublicationDownloadServiceModule(private val context: ReactApplicationContext):
    ReactContextBaseJavaModule(context) {
        private val downloadService: PublicationDownloadService

        init {
            Log.d("downloadebook","init")
            downloadService = PublicationDownloadService.getInstance (context)
            // Every callback builds a fresh map keyed by id, so JavaScript can tell publications
            // apart, e.g. progress for id "abc" arrives as
            // PublicationDownloadServiceModule_onDownloadProgress carrying id and progress.
            downloadService.addListener(object : PublicationDownloadService.EventListener {

                override fun onDownloadStarting(id: String) {
                    val map = Arguments.createMap()
                    map.putString("id",id)
                    sendEvent(this@PublicationDownloadServiceModule.getName() + "_onDownloadStarting", map)
                }


                override fun onDownloadProgress(id: String, percentDownloaded: Float) {
                    val map = Arguments.createMap()
                    map.putString("id", id)
                    // The float is widened because the bridge map stores numbers as double; the
                    // value is passed on unscaled.
                    map.putDouble("progress", percentDownloaded.toDouble())
                    sendEvent(this@PublicationDownloadServiceModule.getName() + "_onDownloadProgress", map)
                }

                override fun onDownloadComplete(id: String) {
                    val map = Arguments.createMap()
                    map.putString("id", id)
                    sendEvent(this@PublicationDownloadServiceModule.getName() + "_onDownloadComplete", map)
                }

                override fun onDownloadPending(id: String) {
                    val map = Arguments.createMap()
                    map.putString("id", id)
                    sendEvent(this@PublicationDownloadServiceModule.getName() + "_onDownloadPending", map)
                }

                override fun onDownloadPaused(id: String) {
                    val map = Arguments.createMap()
                    map.putString("id", id)
                    sendEvent(this@PublicationDownloadServiceModule.getName() + "_onDownloadPaused", map)
                }

                override fun onDownloadError(
                    id: String,
                    errorMessage: String?,
                    errorType: DownloadErrorType
                ) {
                    val map = Arguments.createMap()
                    map.putString("id", id)
                    // The message may be null, so the event's error field can be null; only id and
                    // message go into the event.
                    map.putString("error", errorMessage)
                    sendEvent(this@PublicationDownloadServiceModule.getName() + "_onDownloadError", map)
                }

                override fun onDownloadDeleted(id: String) {
                    val map = Arguments.createMap()
                    map.putString("id", id)
                    sendEvent(this@PublicationDownloadServiceModule.getName() + "_onDownloadDeleted", map)
                }

            })
        }
        /**
         * JavaScript subscribes by the string event name; both the listener and download's error
         * path send through here.
         */
        private fun sendEvent(eventName: String, params: WritableMap){
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName,params)
        }
    @ReactMethod
    fun delete(identifier: String){
        // The downloaded file is deleted on the calling thread, then the stored image is removed
        // on a background coroutine; an image failure is only printed and does not undo the file
        // deletion.
        val order = EvnedorBookOrder(identifier, Environment.LIVE)
        downloadService.deleteFile(order)
        GlobalScope.launch(Dispatchers.Default) {
            try {
                ImageStorageManager.deleteImageFromInternalStorage(context, identifier)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    @ReactMethod
    fun getState(identifier:String, promise: Promise){
        val order = EvnedorBookOrder(identifier, Environment.LIVE)
        val map = Arguments.createMap()
        // The lookup runs off the calling thread, and the promise is resolved once on either path,
        // holding the state's toString as a string.
        GlobalScope.launch (Dispatchers.Default){
            try {
                val downloadState = downloadService.getDownloadState(order)
                map.putString("evnedorDownloaderState", downloadState.toString())
                promise.resolve(map)
            } catch (e: Exception) {
                Log.d("error", e.toString())
                // Report READY when the state can't be read
                map.putString("evnedorDownloaderState", "READY")
                promise.resolve(map)
            }
        }
    }
    @ReactMethod
    fun download(identifier: String) {
        Log.d("testing nativemodule", identifier.toString())
        val order = EvnedorBookOrder(identifier, Environment.LIVE)
        GlobalScope.launch (Dispatchers.Default) {
            try {
                // Only a READY publication starts downloading; any other state makes the call a
                // no-op with no event.
                when (downloadService.getDownloadState(order)) {
                    PublicationDownloadService.State.READY -> {
                        downloadService.downloadFile(order)
                    }

                    else -> {}
                }
            } catch (e: Exception) {
                // A failure in the state lookup or in starting the download is sent as
                // _onDownloadError with the same id and error keys the listener uses, so
                // JavaScript handles both alike.
                Log.d("error", e.toString())
                val map = Arguments.createMap()
                map.putString("id", identifier)
                map.putString("error", e.message)
                sendEvent(getName() + "_onDownloadError", map)
            }
        }
    }
    @ReactMethod
    fun deleteFile(identifier: String){
        val order = EvnedorBookOrder(identifier, Environment.LIVE)
        downloadService.deleteFile(order)
    }
    /**
     * This string is the module's JavaScript name and the prefix of every event name, so changing
     * it renames all events.
     */
    override fun getName(): String {
        return "PublicationDownloadServiceModule"
    }
}
