/*
 * Lets JavaScript drive a shared download service and get its events back. Each bridge method
 * turns an identifier and an expiry time in Unix seconds into an EvnedorOrder for the live
 * environment, then asks the service to start, pause, delete or report on it. A listener added
 * once in init forwards every service callback as a device event. Cover images are saved or
 * deleted on a background coroutine alongside the download, so those steps can finish after the
 * bridge call has returned.
 */
package dk.melnetix.eReolen.NativeModules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.evnedor.playercomponent.common.Configuration
import com.evnedor.playercomponent.model.MediaFile
import com.evnedor.playercomponent.model.EvnedorOrder
import com.evnedor.playercomponent.services.EvnedorDownloadService
import dk.melnetix.eReolen.ImageStorageManager
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * React Native bridge over the download service; service callbacks are re-emitted to JavaScript as
 * device events named "EvnedorDownloadServiceModule_<callback>".
 */
class EvnedorDownloadServiceModule(private val context: ReactApplicationContext): ReactContextBaseJavaModule(context) {
    /**
     * Obtained once when the module is built; every bridge method and the listener below use this
     * same instance.
     */
    private val downloadService = EvnedorDownloadService.getInstance(context)
    init {
        val eventListener = object : EvnedorDownloadService.EventListener {
            override fun onDownloadStarting(id: String) {
                val event = Arguments.createMap()
                event.putString("id", id)
                // name comes from getName, so this emits
                // "EvnedorDownloadServiceModule_onDownloadStarting"; JavaScript must subscribe to
                // that exact string.
                sendEvent("${name}_onDownloadStarting", event)
            }

            override fun onDownloadProgress(id: String, percentDownloaded: Float) {
                val event = Arguments.createMap()
                event.putString("id", id)
                // WritableMap has no float setter, so the progress is widened to a double and
                // keeps the service's value unchanged.
                event.putDouble("progress", percentDownloaded.toDouble())
                sendEvent("${name}_onDownloadProgress", event)
            }

            override fun onDownloadComplete(id: String) {
                val event = Arguments.createMap()
                event.putString("id", id)
                sendEvent("${name}_onDownloadComplete", event)
            }

            /* Other possible download states */
            override fun onDownloadPending(id: String) {
                val event = Arguments.createMap()
                event.putString("id", id)
                sendEvent("${name}_onDownloadPending", event)
            }

            override fun onDownloadPaused(id: String) {
                val event = Arguments.createMap()
                event.putString("id", id)
                sendEvent("${name}_onDownloadPaused", event)
            }

            override fun onDownloadError(id: String, errorMessage: String?, e: Exception?) {
                val event = Arguments.createMap()
                event.putString("id", id)
                // errorMessage may be null and is passed on as null. The Exception itself is not
                // sent to JavaScript.
                event.putString("error", errorMessage)
                sendEvent("${name}_onDownloadError", event)
            }

            override fun onDownloadDeleted(id: String) {
                val event = Arguments.createMap()
                event.putString("id", id)
                sendEvent("${name}_onDownloadDeleted", event)
            }
        }
        downloadService.addListener(eventListener)
    }

    private fun sendEvent(eventName: String, params: WritableMap) {
        // Emits through the RCTDeviceEventEmitter JS module of this module's React context.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
    }

    /**
     * Works as a toggle. The expiry string is seconds and is multiplied by 1000 for Date, so "60"
     * becomes 60,000 ms. A non-numeric string makes toLong throw before the service is touched.
     */
    @ReactMethod
    fun download(identifier: String, coverUrl: String, expirationDate: String) {
        /* Create media file according to input data */
        val mediaFile: MediaFile = EvnedorOrder(
            identifier,
            Date(expirationDate.toLong() * 1000),
            Configuration.Environment.LIVE
        )

        /* Start or pause the download */
        when (downloadService.getState(mediaFile)) {
            // A second call while downloading pauses instead. States other than the three listed,
            // such as COMPLETE or PENDING, reach the empty branch and do nothing.
            EvnedorDownloadService.State.DOWNLOADING -> downloadService.pauseDownload(mediaFile)
            EvnedorDownloadService.State.READY, EvnedorDownloadService.State.PAUSED -> {
                // The cover save is started on every start or resume, not only the first.
                downloadService.downloadMediaFile(mediaFile)
                /* Save the cover image in the background */
                GlobalScope.launch(Dispatchers.Default) {
                    ImageStorageManager.saveToInternalStorage(
                        context,
                        coverUrl,
                        identifier
                    )
                }
            }
            else -> {}
        }
    }

    /**
     * Pauses without checking the current state first.
     */
    @ReactMethod
    fun pause(identifier: String, expirationDate: String) {
        val mediaFile: MediaFile =
            EvnedorOrder(identifier, Date(expirationDate.toLong() * 1000), Configuration.Environment.LIVE)
        downloadService.pauseDownload(mediaFile)
    }

    @ReactMethod
    fun delete(identifier: String, expirationDate: String) {
        val mediaFile =
            EvnedorOrder(identifier, Date(expirationDate.toLong() * 1000), Configuration.Environment.LIVE)
        // The download is deleted before the cover is removed, and the two steps do not wait for
        // each other.
        downloadService.deleteDownload(mediaFile)
        GlobalScope.launch(Dispatchers.Default) {
            // Errors from deleting the image are only printed, so JavaScript is not told when a
            // cover stays on disk.
            try {
                ImageStorageManager.deleteImageFromInternalStorage(context, identifier)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

    }

    @ReactMethod
    fun getState(identifier: String, expirationDate: String, promise: Promise) {
        val mediaFile: MediaFile =
            EvnedorOrder(identifier, Date(expirationDate.toLong() * 1000), Configuration.Environment.LIVE)
        val state = downloadService.getState(mediaFile)
        val writableMap = Arguments.createMap()
        // Any state not named here, for example an error state, is reported to JavaScript as
        // "READY".
        val stateString: String = when (state) {
            EvnedorDownloadService.State.DOWNLOADING -> "DOWNLOADING"
            EvnedorDownloadService.State.COMPLETE -> "COMPLETE"
            EvnedorDownloadService.State.PAUSED -> "PAUSED"
            EvnedorDownloadService.State.PENDING -> "PENDING"
            EvnedorDownloadService.State.READY -> "READY"
            else -> "READY"
        }
        writableMap.putString("evnedorDownloaderState", stateString)
        // Resolves a map with the single key "evnedorDownloaderState".
        promise.resolve(writableMap)
    }

    /**
     * Used as the JavaScript module name and as the prefix of every emitted event name.
     */
    override fun getName(): String {
        return "EvnedorDownloadServiceModule"
    }
}
