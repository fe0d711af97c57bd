/*
 * Drives the audio player screen the way the JavaScript side does: it builds `MainActivity`, takes
 * the single `EReolenPlayerManager` from the React instance manager, creates a view and sets props
 * on it. The player itself comes from `EvnedorPlayerSingleton` and is shared across tests, so
 * `closeScreen` stops it and drains the looper. Tests check its state after clicking the view's
 * buttons, dragging the seek bar, and picking popup menu items. The `ApiServer` serves audio,
 * covers and orders, and records the requests, play states and error logs the app sends it.
 * `idleUntil` alternates main-looper time with real sleeps, so ExoPlayer's loading threads and the
 * main thread both advance.
 */
package dk.melnetix.eReolen.EReolenPlayer

import android.app.Notification
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evnedor.playercomponent.EvnedorPlayer
import com.evnedor.playercomponent.EvnedorPlayerFactory
import com.evnedor.playercomponent.common.Configuration
import com.evnedor.playercomponent.model.AudioMetadata
import com.evnedor.playercomponent.model.EvnedorSample
import com.evnedor.playercomponent.persistence.db.EvnedorOrderDatabase
import com.evnedor.playercomponent.persistence.db.PlayStreamDatabase
import com.evnedor.playercomponent.persistence.entity.EvnedorOrderEntity
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.exoplayer2.Player
import dk.melnetix.eReolen.MainActivity
import dk.melnetix.eReolen.R
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import stubs.server.ApiServer
import stubs.server.StandInMedia

/**
 * The player screen as the JavaScript front end drives it: MainActivity, the EReolenPlayer view
 * from its manager, props through the @ReactProp setters. The player is one per process, so every
 * test loads its own media.
 */
@RunWith(RobolectricTestRunner::class)
class EReolenPlayerViewTest {
    private lateinit var server: ApiServer
    private lateinit var activity: MainActivity
    private lateinit var manager: EReolenPlayerManager
    private lateinit var view: EReolenPlayerView
    private lateinit var player: EvnedorPlayer
    /**
     * Names of the events the view sends to JavaScript, in order; the first test expects exactly
     * one.
     */
    private val jsEvents = mutableListOf<String>()

    @Before
    fun openScreen() {
        server = ApiServer().start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val instanceManager = (activity.application as ReactApplication).reactNativeHost.reactInstanceManager
        // `single` fails unless exactly one manager of this type is registered with React.
        manager = instanceManager.viewManagers.filterIsInstance<EReolenPlayerManager>().single()
        // Needs a live React context, which `setup()` of `MainActivity` is expected to have
        // created; the `!!` fails the test otherwise.
        val context = ThemedReactContext(instanceManager.currentReactContext!!, activity)
        context.addJSListener(object : RCTEventEmitter {
            override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) { jsEvents += eventName }
        })
        // The view is added to the activity's content so that it is attached; the volume checks
        // below depend on what happens on attach and detach.
        view = manager.createView(11, context)
        activity.findViewById<ViewGroup>(android.R.id.content).addView(view)
        // The same instance the view controls, so its position and state reflect the clicks below.
        player = EvnedorPlayerSingleton.getInstance(activity)
    }

    @After
    fun closeScreen() {
        // The next test gets the same player: the view is unmounted and the player takes in the
        // stop before the main looper is reset.
        (view.parent as ViewGroup?)?.removeView(view)
        player.stop()
        // Thirty rounds of idling with 10 ms real sleeps give work posted from other threads time
        // to reach the main looper and run.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        server.close()
    }

    private fun props(vararg entries: Pair<String, String>) =
        Arguments.createMap().apply { entries.forEach { (key, value) -> putString(key, value) } }

    /** Runs main-looper work and lets background loading happen until [condition] holds. */
    private fun idleUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The failure message carries the player's position and state, to show where playback
            // stalled.
            assertTrue("timed out at ${player.currentPosition} ms, state ${player.playbackState}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    private fun text(id: Int) = view.findViewById<TextView>(id)
    private fun click(id: Int) = view.findViewById<View>(id).performClick()
    private fun seek(bar: SeekBar, ms: Int) = shadowOf(bar).onSeekBarChangeListener.run {
        onStartTrackingTouch(bar)
        bar.progress = ms
        onStopTrackingTouch(bar)
    }
    /**
     * The menu item id equals its index; here index 4 is 1.5X, and for the sleep timer index 1 is
     * five minutes and index 0 is off.
     */
    private fun pickMenuItem(button: Int, index: Int) {
        click(button)
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(index, 0)
    }

    @Test
    fun sampleStreamsAndTheControlsActOnIt() {
        // 330 seconds of audio, which makes the seek bar max 330_000 ms.
        server.addAudioSample("S1", StandInMedia.mp3(330))
        manager.setEnv(view, "qa")
        manager.setMetaData(view, props("title" to "Bogen", "author" to "Forfatter", "cover" to "https://covers.example/s1.png"))
        manager.setCoverUrl(view, "not a url")
        manager.setMedia(view, props("type" to "sample", "identifier" to "S1"))
        assertEquals("Bogen", text(R.id.titleTextView).text)
        assertEquals("Forfatter", text(R.id.artistTextView).text)

        click(R.id.playButton)
        idleUntil { player.isPlaying && player.currentPosition > 2000 }
        // With env "qa", the sample is fetched from the QA host.
        assertTrue(server.requests.contains("GET https://audio.api.streaming.qa.example/Sample.ashx?isbn=S1"))
        assertEquals("Pause", view.findViewById<View>(R.id.playButton).contentDescription)
        assertEquals(null, view.findViewById<ImageView>(R.id.bookCover).drawable)
        click(R.id.playButton)
        idleUntil { !player.isPlayingOrBuffering }
        assertEquals("Afspil", view.findViewById<View>(R.id.playButton).contentDescription)

        // Skips are clamped to 0..duration; the time left and the seek bar follow.
        click(R.id.skipBackwardsButton)
        // Paused at just over 2 s, a skip back would go negative, so the position is clamped to 0.
        idleUntil { player.currentPosition == 0L }
        click(R.id.skipForwardsButton)
        // From 0, one skip forward lands on 15 s; 330 s − 15 s = 315 s, shown as "05:15 tilbage".
        idleUntil { player.currentPosition == 15_000L }
        assertEquals("05:15 tilbage", text(R.id.textViewDuration).text)
        val seekBar = view.findViewById<SeekBar>(R.id.progressBar)
        assertEquals(15_000, seekBar.progress)
        assertEquals(330_000, seekBar.max)
        seek(seekBar, 320_000)
        idleUntil { player.currentPosition == 320_000L }
        click(R.id.skipForwardsButton)
        // From 320 s, a 15 s skip would reach 335 s; it is clamped to the 330 s end, and the range
        // allows for where the end of the stream settles.
        idleUntil { player.currentPosition in 329_000L..330_000L }

        pickMenuItem(R.id.playSpeedButton, 4)
        assertEquals(1.5f, player.playbackParameters.speed)
        assertEquals("1.5X", view.findViewById<Button>(R.id.playSpeedButton).text)
        pickMenuItem(R.id.playSpeedButton, 2)

        // Sleep timer: 5 minutes counts down in whole seconds rounded up; "off" cancels it.
        val timerText = text(R.id.sleepTimerButtonText)
        pickMenuItem(R.id.sleepTimerButton, 1)
        // The countdown is shown as hours, minutes and seconds.
        assertEquals("00:05:00", timerText.text)
        assertEquals(View.VISIBLE, timerText.visibility)
        // The timer runs on the wall clock: once a second of it has passed, the view's next tick
        // (under a second of looper time away) shows the new second.
        while (player.getRemainingSleepTimeMs() > 299_000) Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // When this line runs, less than 299 000 ms is left, for example 298 990 ms; rounded up to
        // whole seconds that is 299 s, shown as 04:59.
        assertEquals("00:04:59", timerText.text)
        pickMenuItem(R.id.sleepTimerButton, 0)
        assertEquals(View.GONE, timerText.visibility)
        // A cancelled timer reports a negative time left.
        assertTrue(player.getRemainingSleepTimeMs() < 0)

        // A timer left to run out stops playback.
        seek(seekBar, 0)
        click(R.id.playButton)
        pickMenuItem(R.id.sleepTimerButton, 1)
        // The sample is 330 s long and the timer 300 s, so playback stops from the timer, not at
        // the end of the audio. Each round advances the looper a full second more.
        idleUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            player.playbackState == Player.STATE_IDLE
        }
        // The view hides its countdown on its next tick, under a second of looper time away.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(View.GONE, timerText.visibility)

        // The volume keys bring the volume bar to the stream volume.
        activity.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0)
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, view.volumeSeekbar.progress)
        // A detached view takes no broadcasts; attached again, it follows the volume keys again.
        val content = view.parent as ViewGroup
        val audio = activity.getSystemService(AudioManager::class.java)
        content.removeView(view)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
        // Sent synchronously, so the unchanged 4 straight after shows that the detached view did
        // not act on it.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(Intent("VOLUME"))
        assertEquals(4, view.volumeSeekbar.progress)
        content.addView(view)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, view.volumeSeekbar.progress)

        // Back stops the player and tells JavaScript.
        click(R.id.back)
        // The list equals exactly one "onClose", so no other JavaScript events were sent during
        // the test.
        assertEquals(listOf("onClose"), jsEvents)
    }

    @Test
    fun orderResumesFromTheSyncedPositionAndPushesItsPlayStreams() {
        // A 40 s order with chapters starting at 0 s and 20 s.
        server.addAudioOrder("O1", "Titel", "Kunstner", "https://covers.example/o1.png", listOf(0 to "Kapitel 1", 20 to "Kapitel 2"), StandInMedia.mp3(40))
        // Another device left the order at 12 s.
        (URL("https://audio.api.streaming.example/v2/states/").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write("""[{"id":"O1","startUtc":"2026-01-01T10:00:00.000+0000","endUtc":"2026-01-01T10:00:12.000+0000","startPosition":0,"endPosition":12}]""".toByteArray()) }
            assertEquals(200, responseCode)
        }
        manager.setEnv(view, "live")
        manager.setMedia(view, props("type" to "order", "identifier" to "O1", "expirationDate" to "4102444800"))
        idleUntil { player.playbackState == Player.STATE_READY && player.metadata != null }
        assertEquals(12_000L, player.currentPosition)
        assertEquals("Titel", player.metadata!!.title)
        // The chapter boundary is at 20_000 ms: one millisecond earlier is still in the first
        // chapter.
        assertEquals("Kapitel 1", player.getChapterAt(19_999)?.chapterTitle)
        assertEquals("Kapitel 2", player.getChapterAt(20_000)?.chapterTitle)

        click(R.id.playButton)
        idleUntil { player.currentPosition > 15_000 }
        click(R.id.playButton)
        // Playing from 12 s to past 15 s and then pausing must send a state for O1 that ends at 15
        // s or later.
        idleUntil { server.playStates().any { it["id"]!!.jsonPrimitive.content == "O1" && it["endPosition"]!!.jsonPrimitive.long >= 15 } }
        // The last state starts where playback resumed, 12 s, not at the 0 s of the state posted
        // above.
        assertEquals(12L, server.playStates().last()["startPosition"]!!.jsonPrimitive.long)

        // The order and its expiry are kept for OrderFileRemovalService.
        var expired = emptyList<EvnedorOrderEntity>()
        // The DAO is called on a separate thread and joined, keeping the query off the main
        // thread. The cutoff is one second past the expiry, so the order counts as expired;
        // `expirationDate` is seconds, stored as that value × 1000 ms.
        thread { expired = EvnedorOrderDatabase.getInstance(view.context).evnedorOrderDao().getExpired(Date(4102444801000)) }.join()
        assertEquals(Date(4102444800000), expired.single { it.orderId == "O1" }.expirationDate)
    }

    @Test
    fun aPlaybackErrorIsShownEachTimeAndReportedOnce() {
        // Bytes that are not audio, so playback fails.
        server.addAudioSample("BAD", "no audio here".toByteArray())
        manager.setMedia(view, props("type" to "sample", "identifier" to "BAD"))
        click(R.id.playButton)
        idleUntil { ShadowToast.shownToastCount() == 1 }
        idleUntil { server.errorLogs().isNotEmpty() }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Playback error: "))
        click(R.id.playButton)
        idleUntil { ShadowToast.shownToastCount() == 2 }
        // The half second gives a second error report time to arrive, so that `single` proves only
        // one was sent despite two failures.
        Thread.sleep(500)
        assertEquals("https://audio.api.streaming.example/Sample.ashx?isbn=BAD", server.errorLogs().single()["mediaId"]!!.jsonPrimitive.content)
    }

    @Test
    fun playingPostsTheNotificationWithTitleAuthorAndCover() {
        server.addAudioSample("N1", StandInMedia.mp3(300))
        server.addFile("https://covers.example/n1.png", StandInMedia.png(64, 64, 0x3366cc), "image/png")
        manager.setMetaData(view, props("title" to "Lydbog", "author" to "Oplæser", "cover" to "https://covers.example/n1.png"))
        manager.setMedia(view, props("type" to "sample", "identifier" to "N1"))
        manager.setCoverUrl(view, "https://covers.example/n1.png")
        click(R.id.playButton)
        idleUntil { player.isPlaying }
        // Robolectric does not run started services, so the test builds `AudioPlayerService`
        // itself from the intent the player started it with.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        val service = Robolectric.buildService(AudioPlayerService::class.java, intent).create().startCommand(0, 1).get()
        // The art bitmap loads asynchronously, after the title and artist.
        idleUntil { service.currentMetadataCompat?.getBitmap(MediaMetadataCompat.METADATA_KEY_ART) != null }
        val metadata = service.currentMetadataCompat!!
        assertEquals("Lydbog", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("Oplæser", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        idleUntil { shadowOf(service).lastForegroundNotification?.getLargeIcon() != null }
        val notification = shadowOf(service).lastForegroundNotification
        // The same 64×64 image also reaches the screen's cover view.
        assertEquals(64, (view.findViewById<ImageView>(R.id.bookCover).drawable as BitmapDrawable).bitmap.width)
        assertEquals("Lydbog", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Oplæser", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun seeksPausedAndPlayingOpenNoPlayStreamOfTheirOwn() {
        // A 60 s order; below, the player is seeked to 10 s while paused and to 30 s while
        // playing.
        server.addAudioOrder("O2", "Titel", "Kunstner", "https://covers.example/o2.png", listOf(0 to "Kapitel 1"), StandInMedia.mp3(60))
        manager.setMedia(view, props("type" to "order", "identifier" to "O2", "expirationDate" to "4102444800"))
        idleUntil { player.playbackState == Player.STATE_READY }
        val seekBar = view.findViewById<SeekBar>(R.id.progressBar)
        seek(seekBar, 10_000)
        click(R.id.playButton)
        idleUntil { player.currentPosition > 12_000 }
        seek(seekBar, 30_000)
        idleUntil { player.currentPosition > 32_000 }
        click(R.id.playButton)
        // Waits until the server has a state starting at 30 s or later, so the local stream rows
        // are written before they are read.
        idleUntil { server.playStates().any { it["id"]!!.jsonPrimitive.content == "O2" && it["startPosition"]!!.jsonPrimitive.long >= 30 } }
        var startSeconds = emptyList<Long>()
        // Room queries stay off the main thread, so the read runs on its own thread and is joined
        // before the assert.
        thread {
            PlayStreamDatabase.getInstance(view.context).openHelper.readableDatabase
                .query("SELECT start_position FROM PlayStream WHERE order_id = ? ORDER BY id", arrayOf("O2"))
                .use { startSeconds = List(it.count) { _ -> it.moveToNext(); it.getLong(0) / 1000 } }
        }.join()
        // One stream for each stretch played; a seek opens none of its own.
        assertEquals(listOf(10L, 30L), startSeconds)
    }

    @Test
    fun metadataReachesListenersOnTheMainThreadAndGoesWithItsFile() {
        server.addAudioOrder("O3", "Titel", "Kunstner", "https://covers.example/o3.png", listOf(0 to "Kapitel 1", 20 to "Kapitel 2"), StandInMedia.mp3(40))
        server.addAudioSample("S3", StandInMedia.mp3(40))
        var loadedOnMainThread: Boolean? = null
        val listener = object : EvnedorPlayer.EventListener {
            // Records the thread of the callback; `null` means it has not run yet.
            override fun onMetadataLoaded(metadata: AudioMetadata) { loadedOnMainThread = Looper.myLooper() == Looper.getMainLooper() }
        }
        player.addListener(listener)
        manager.setMedia(view, props("type" to "order", "identifier" to "O3", "expirationDate" to "4102444800"))
        idleUntil { loadedOnMainThread != null }
        player.removeListener(listener)
        assertEquals(true, loadedOnMainThread)
        assertEquals("Kapitel 2", player.getChapterAt(20_000)?.chapterTitle)
        // A sample has no metadata, so no chapters either.
        manager.setMedia(view, props("type" to "sample", "identifier" to "S3"))
        // Loading a sample clears the order's metadata, and with it the chapters.
        idleUntil { player.metadata == null }
        assertEquals(null, player.getChapterAt(20_000))
    }

    @Test
    fun aPlayerReleasedWhilePlayingLetsGoOfItsWakeLock() {
        server.addAudioSample("R1", StandInMedia.mp3(60))
        // A separate instance made by the factory, not the shared singleton, so releasing it
        // leaves the other tests' player intact.
        val released = EvnedorPlayerFactory.newInstance(activity, 15000L, 15000L)
        released.loadMedia(EvnedorSample("R1", Configuration.Environment.LIVE))
        released.loadAndPlay()
        idleUntil { released.isPlaying }
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        released.release()
        // Checked straight after `release`, with no idling, so the wake lock must be released
        // within that call.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
