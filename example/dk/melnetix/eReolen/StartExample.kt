/*
 * Runs the app's real application and main activity inside one Robolectric test and drives them
 * the way the JavaScript side and the web renderer would. It first puts freshly made random keys
 * into system properties and fills an API server with an audio sample, a book sample and a cover
 * image. It then builds the activity and takes the React instance from the application. The player
 * view is created, configured, started, polled until playback passes 1.5 s and drawn to a PNG; the
 * reader view then loads the book sample. Last, the FullScreen and Decrypt modules are called
 * directly, and every outcome is printed, not asserted.
 */
package dk.melnetix.eReolen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.evnedor.playercomponent.EvnedorPlayer
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.exoplayer2.Player
import dk.melnetix.eReolen.EReolenPlayer.EReolenPlayerManager
import dk.melnetix.eReolen.EReolenPlayer.EvnedorPlayerSingleton
import dk.melnetix.eReolen.EReolenReader.EReolenReaderManager
import dk.melnetix.eReolen.NativeModules.FullScreenModule
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.renderer.RendererStandIn
import stubs.server.ApiServer
import stubs.server.StandInMedia

/**
 * The start: the real MainApplication and MainActivity under Robolectric with the stand-ins. This
 * plays the hosts' part: what the JavaScript front end does (opens the player and the reader with
 * samples, calls modules, listens to events) and what the web renderer does (the renderer
 * stand-in); it prints what comes back and writes screenshots to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    /**
     * A single generator serves every key and IV made in this run, so no value repeats between
     * runs.
     */
    private val random = SecureRandom()

    /** Key material the secrets' settings get: made here, for this run only. */
    private fun secret(size: Int) = ByteArray(size).also(random::nextBytes)

    /**
     * ReadableMap values are nested with putMap; anything else goes in as its toString(), so
     * map("page" to 3) yields the string "3", not a number.
     */
    private fun map(vararg entries: Pair<String, Any>): ReadableMap = Arguments.createMap().apply {
        for ((key, value) in entries) if (value is ReadableMap) putMap(key, value) else putString(key, value.toString())
    }

    /**
     * Polls done until it returns true or the time runs out; it returns quietly on timeout, so the
     * caller's printed state shows whether the wait succeeded.
     */
    private fun waitFor(seconds: Int, done: () -> Boolean) {
        // The deadline is in wall-clock milliseconds: waitFor(20) ends at most 20 000 ms after the
        // call.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            // Each round advances the main looper's clock by 100 ms so posted and delayed
            // main-thread work runs, then sleeps 20 ms of real time so background threads such as
            // playback or network can progress.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun screenshot(view: View, name: String) {
        // Android rejects a zero width or height, so an unmeasured view still gets a 1x1 bitmap
        // instead of an exception.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The target directory must already exist, or opening the output stream throws.
        File("target/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/$name (${bitmap.width}x${bitmap.height})")
    }

    /**
     * Both outcomes are only printed, so a rejected promise does not fail the test.
     */
    private val printingPromise = object : Promise {
        override fun resolve(value: Any?) = println("  resolved: $value")
        override fun reject(throwable: Throwable) = println("  rejected: $throwable")
    }

    @Test
    fun start() {
        val base64 = Base64.getEncoder()
        // All four properties are set before the activity is built below, so anything that reads
        // them while the app starts already finds them; 32 bytes is an AES-256 key and 16 bytes
        // one AES block.
        System.setProperty("library.keyEncryptionKey", base64.encodeToString(secret(32)))
        System.setProperty("library.keyEncryptionIv", base64.encodeToString(secret(16)))
        // Kept in locals because the same key and IV encrypt the test message for the Decrypt
        // module later.
        val decryptKey = secret(32)
        val decryptIv = secret(16)
        System.setProperty("library.decryptKey", base64.encodeToString(decryptKey))
        System.setProperty("library.decryptIv", base64.encodeToString(decryptIv))

        val server = ApiServer().start()
        // Three chapters separated by a blank line, each a 10-character heading line plus a
        // 37-character sentence repeated 60 times (2 220 chars), so chapter 2 starts at offset 2
        // 232 and chapter 3 at 4 464.
        val text = (1..3).joinToString("\n\n") { "Kapitel $it\n" + "Der var engang en bog om lyd og ord. ".repeat(60) }
        server.addAudioSample("9788700000001", StandInMedia.mp3(20))
        server.addBookSample("9788700000002", "Eksempelbogen", "A. Forfatter", StandInMedia.epub("Eksempelbogen", text))
        // Registered under the same URL that the player's metadata and cover setter receive below.
        server.addFile("https://covers.example/9788700000001.png", StandInMedia.png(300, 300, 0x2e7d32), "image/png")

        // setup() takes the activity through its creation and resume steps, so the React host is
        // started before it is read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val instanceManager = (activity.application as ReactApplication).reactNativeHost.reactInstanceManager
        // The React context is null until the instance has finished starting; the non-null
        // assertion makes the test fail here if setup did not complete that.
        val reactContext = instanceManager.currentReactContext!!
        println("native modules: " + instanceManager.nativeModules.map { it.name })
        println("view managers: " + instanceManager.viewManagers.map { it.name })
        // One object implements both emitter interfaces, so module events (emit) and view events
        // (receiveEvent) are both printed as the JavaScript side would receive them.
        reactContext.addJSListener(object : RCTDeviceEventEmitter, RCTEventEmitter {
            override fun emit(eventName: String, data: Any?) = println("event to JavaScript: $eventName $data")
            override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) =
                println("view event to JavaScript: view $targetTag $eventName")
        })
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // View managers create their views from a ThemedReactContext that pairs the React context
        // with the activity.
        val themedContext = ThemedReactContext(reactContext, activity)

        // The audiobook player with a sample
        val playerManager = instanceManager.viewManagers.first { it.name == "EReolenPlayer" } as EReolenPlayerManager
        // Tag 1 here and tag 2 for the reader keep the views apart in the printed view events.
        val playerView = playerManager.createView(1, themedContext)
        content.addView(playerView)
        playerManager.setMetaData(playerView, map("title" to "Lydbogen", "author" to "B. Fortæller", "cover" to "https://covers.example/9788700000001.png"))
        playerManager.setCoverUrl(playerView, "https://covers.example/9788700000001.png")
        playerManager.setEnv(playerView, "live")
        // The identifier matches the audio sample registered on the server above.
        playerManager.setMedia(playerView, map("type" to "sample", "identifier" to "9788700000001"))
        playerView.findViewById<View>(R.id.playButton).performClick()
        val player: EvnedorPlayer = EvnedorPlayerSingleton.getInstance(activity)
        // Waits up to 20 s for the player to be ready and at least 1 500 ms into the sample,
        // showing that audio actually advanced.
        waitFor(20) { player.playbackState == Player.STATE_READY && player.currentPosition > 1500 }
        println("player: state ${player.playbackState}, position ${player.currentPosition} ms of ${player.duration} ms")
        screenshot(content, "player.png")
        playerView.findViewById<View>(R.id.back).performClick()
        content.removeView(playerView)

        // The e-book reader with a sample; the renderer stand-in plays the web page's part
        val readerManager = instanceManager.viewManagers.first { it.name == "EReolenReader" } as EReolenReaderManager
        val readerView = readerManager.createView(2, themedContext)
        content.addView(readerView)
        // The renderer object attaches to the reader's WebView; its text and table of contents are
        // filled before setItem so they exist once loading begins.
        val renderer = RendererStandIn.of(readerView.findViewById(R.id.webView))
        renderer.text = text
        // Each table-of-contents entry pairs a heading with its character offset in text, for
        // example "Kapitel 2" with 2 232.
        renderer.toc = (1..3).map { "Kapitel $it" to text.indexOf("Kapitel $it") }
        readerManager.setItem(readerView, map("order" to map("id" to "9788700000002", "type" to "sample", "environment" to "live"),
            "title" to "Eksempelbogen", "author" to "A. Forfatter"))
        // Idles until both the publication bytes and the configuration have reached the renderer,
        // with a limit of 20_000.
        renderer.idleUntil(20_000) { publication != null && configuration != null }
        // The page index is 0-based, as in the View channel's goToPage, so one is added for
        // display.
        println("reader: ${renderer.publication?.size} bytes streamed, page ${renderer.page + 1} of ${renderer.pageCount}")
        // A tap at x 950 in a 1000-wide view lands near the right edge; the page printed next
        // shows whether it turned.
        renderer.click(950, 500, 1000, 1000)
        // The condition is already true, so the call serves only to let work queued by the tap
        // run.
        renderer.idleUntil { true }
        println("reader after a tap on the right: page ${renderer.page + 1} of ${renderer.pageCount}")
        screenshot(content, "reader.png")

        // Modules, called as the JavaScript would
        val fullScreen = instanceManager.nativeModules.first { it.name == "FullScreen" } as FullScreenModule
        fullScreen.onFullScreen()
        // Runs whatever the module posted to the main looper before the window flags are read.
        shadowOf(Looper.getMainLooper()).idle()
        println("FullScreen.onFullScreen: system UI visibility ${activity.window.decorView.systemUiVisibility}")
        // first() throws NoSuchElementException if no module has this name.
        val decrypt = instanceManager.nativeModules.first { it.name == "Decrypt" }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(decryptKey, "AES"), IvParameterSpec(decryptIv))
        // The ciphertext uses the same key and IV that went into the library.decryptKey and
        // library.decryptIv properties, as Base64 text.
        val ciphertext = base64.encodeToString(cipher.doFinal("Hej fra eksemplet".toByteArray()))
        println("Decrypt.decrypt($ciphertext):")
        // DecryptModule is package-private, as React Native reaches it only through its package
        decrypt.javaClass.getMethod("decrypt", String::class.java, Promise::class.java)
            .apply { isAccessible = true }.invoke(decrypt, ciphertext, printingPromise)

        // Closed only once every step above has run.
        server.close()
    }
}
