/*
 * Hosts a native audiobook player screen inside a React Native view. It wraps a shared player
 * singleton with buttons, a progress bar, a volume bar, and popup menus for playback speed and a
 * sleep timer. While the view is attached, two listeners and a local broadcast receiver are
 * registered; all three are removed on detach. Player callbacks drive redraws, and
 * self-rescheduling runnables keep the progress and countdown texts moving. Cover images are
 * decoded off the main thread and then handed back to the UI thread. Analytics events record each
 * user action.
 */
package dk.melnetix.eReolen.EReolenPlayer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.util.Util
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.evnedor.playercomponent.EvnedorPlayer
import com.evnedor.playercomponent.common.Configuration
import com.evnedor.playercomponent.model.AudioChapter
import com.evnedor.playercomponent.model.AudioMetadata
import com.evnedor.playercomponent.model.MediaFile
import com.evnedor.playercomponent.model.EvnedorOrder
import com.evnedor.playercomponent.model.EvnedorSample

import dk.melnetix.eReolen.ImageStorageManager
import dk.melnetix.eReolen.R

import java.net.URL
import java.util.Date
import java.util.Formatter
import java.util.Locale

import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Inflates its layout in init, but wires the player, volume control and analytics only in
 * onAttachedToWindow. Any click handler that logs an event relies on firebaseAnalytics, which
 * initControls assigns, so the view must be attached before those handlers run.
 */
@SuppressLint("RestrictedApi")
class EReolenPlayerView(context: ThemedReactContext) : LinearLayout(context), LifecycleEventListener, ActivityEventListener {
    /**
     * The React context this view was created with; it is also used to emit the onClose event to
     * JavaScript.
     */
    var mContext: ThemedReactContext? = context
    /**
     * Comes from EvnedorPlayerSingleton with this context, so every instance of this view that
     * gets the same singleton drives one shared playback state.
     */
    private lateinit var player: EvnedorPlayer
    /**
     * formatBuilder and formatter are reused by Util.getStringForTime on every progress tick, so
     * each refresh does not create a new formatter; the formatter writes into formatBuilder.
     */
    private val formatBuilder: StringBuilder = StringBuilder()
    private val formatter: Formatter = Formatter(formatBuilder, Locale.getDefault())
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Starts the foreground audio service when playback begins; it is added and removed together
     * with playerUiEventListener.
     */
    private val playerEventListener: PlayerEventListener
    /**
     * True while the user drags the progress bar, so updateProgress leaves the thumb where the
     * finger holds it.
     */
    private var isSeeking: Boolean = false
    /**
     * Passed to AudioPlayerService when playback starts, so setMetaData should run before play to
     * send real titles.
     */
    var metadata: PlayerItem = PlayerItem("", "", "", null)
    private var remainingSleepTimeAfterWhenPlayerPaused: Long = 0
    /**
     * Sleep durations in minutes, looked up by menu item index; index 0 holds -1 and is the "off"
     * entry.
     */
    val sleepOptions = longArrayOf(-1, 5, 10, 15, 30, 45, 60)
    /**
     * Index into sleepOptions of the active sleep timer, or -1 when none is set; the timer-expiry
     * callback resets it to -1.
     */
    var currentSleepOption: Int = -1
    /**
     * The backend the media is loaded from; the env prop sets it.
     */
    private var env: Configuration.Environment = Configuration.Environment.LIVE

    private val titleTextView: TextView
    private val authorTextView: TextView
    private val cover: ImageView
    private val coverBg: ImageView
    private val skipForwardButton: ImageButton
    private val skipBackwardsButton: ImageButton
    private val playSpeedButton: Button
    private val sleepTimerButton: ImageButton
    private val sleepTimerButtonText: TextView
    private val backButton: ImageButton
    private val playButton: ImageButton
    private val textViewProgress: TextView
    private val textViewDuration: TextView
    private val progressBar: SeekBar
    private val evnedorPlayerVersion: TextView
    var volumeSeekbar: SeekBar
    var playerUiEventListener: PlayerUiEventListener

    private var playSpeedMenu: PopupMenu
    private var sleepTimerMenu: PopupMenu

    /** Registered while the view is attached, like the player listeners. */
    private val receiver: BroadcastReceiver

    /**
     * Each action re-posts itself through postDelayed, which gives a periodic refresh with no
     * separate timer thread.
     */
    private val updateProgressAction = Runnable { updateProgress() }
    private val updateSleepTimerTextAction = Runnable { updateSleepTimerText() }

    /**
     * Upper and lower bounds, in milliseconds, for the delay between progress refreshes while
     * playing.
     */
    private val MAX_UPDATE_INTERVAL_MS = 1000L
    private val UPDATE_INTERVAL_MS = 200L


    override fun onHostResume() {
    }

    override fun onHostPause() {
    }

    override fun onHostDestroy() {
        // No-op
    }

    /**
     * Logs the result intent. The !! throws if data is null.
     */
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("onActivityResult", data!!.toString())
    }

    /**
     * Logs the action of a new intent when it has one.
     */
    override fun onNewIntent(intent: Intent?) {
        val action = intent!!.action

        action?.let { Log.d("onNewIntent", it) }
    }

    init {
        player = EvnedorPlayerSingleton.getInstance(context)
        playerEventListener = PlayerEventListener()

        // Logs every action it receives, but only "VOLUME" changes anything: it moves the volume
        // bar to the current system music volume.
        class BReceiver : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent!!.action

                action?.let { Log.d("onNewIntent", it) }
                when (intent.action) {
                    "VOLUME" -> {
                        updateVolumeSeekbar()
                    }
                }
            }
        }

        receiver = BReceiver()

        // Inflates into this LinearLayout, so each findViewById below searches the views just
        // added.
        View.inflate(context, R.layout.activity_player, this)
        isFocusableInTouchMode = true

        titleTextView = findViewById(R.id.titleTextView)
        authorTextView = findViewById(R.id.artistTextView)
        cover = findViewById(R.id.bookCover)
        coverBg = findViewById(R.id.imageView)
        skipForwardButton = findViewById(R.id.skipForwardsButton)
        skipBackwardsButton = findViewById(R.id.skipBackwardsButton)
        playSpeedButton = findViewById(R.id.playSpeedButton)
        sleepTimerButton = findViewById(R.id.sleepTimerButton)
        sleepTimerButtonText = findViewById(R.id.sleepTimerButtonText)
        backButton = findViewById(R.id.back)
        playButton = findViewById(R.id.playButton)
        textViewProgress = findViewById(R.id.textViewProgress)
        textViewDuration = findViewById(R.id.textViewDuration)
        progressBar = findViewById(R.id.progressBar)
        evnedorPlayerVersion = findViewById(R.id.evnedorPlayerVersion)
        volumeSeekbar = findViewById(R.id.volumeSeekbar)
        playerUiEventListener = PlayerUiEventListener(context)

        playSpeedMenu = createPlaySpeedMenu(context, playSpeedButton)
        sleepTimerMenu = createSleepTimerMenu(context, sleepTimerButton)

        // Draws the controls once from the player's current state, which may already be playing
        // from an earlier screen because the player is shared.
        updatePlayPauseButton();
        updateProgress();
        updateDuration();

        // Pauses when playing or buffering; otherwise calls loadAndPlay, which also covers
        // starting from a stopped or idle state.
        playButton.setOnClickListener { view ->
            if (player.isPlayingOrBuffering) {
                player.pause()
                firebaseAnalytics.logEvent("player_pause") {
                }
            } else {
                player.loadAndPlay()
                firebaseAnalytics.logEvent("player_play") {
                }
            }
        }

        skipForwardButton.setOnClickListener {
            // Skips by a signed amount: +15000 forward here, -15000 backward on the other button.
            player.skip(+15000)
            firebaseAnalytics.logEvent("player_skip") {
            }
        }

        skipBackwardsButton.setOnClickListener {
            player.skip(-15000)
            firebaseAnalytics.logEvent("player_rewind") {
            }
        }

        playSpeedButton.setOnClickListener {
            playSpeedMenu.show();
        }

        sleepTimerButton.setOnClickListener {
            sleepTimerMenu.show()
        }

        sleepTimerButtonText.setOnClickListener {
            sleepTimerMenu.show()
        }

        // Stops playback, drops the start-service listener, then sends onClose to JavaScript with
        // this view's id so the JS side can close the screen.
        backButton.setOnClickListener {
            player.stop()
            player.removeListener(playerEventListener)
            context.getJSModule(RCTEventEmitter::class.java).receiveEvent(
                id,
                "onClose",
                null
            )
        }

        progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(progressBar: SeekBar?, i: Int, b: Boolean) {
                // Runs for every progress change, from the user or from code, so the elapsed-time
                // label follows the thumb during a drag as well.
                textViewProgress.setText(Util.getStringForTime(formatBuilder, formatter, progressBar!!.getProgress().toLong()))
            }

            override fun onStartTrackingTouch(progressBar: SeekBar?) {
                isSeeking = true
            }

            // Seeks only when the finger lifts, not on every move. Clearing isSeeking first lets
            // the next updateProgress place the thumb again.
            override fun onStopTrackingTouch(progressBar: SeekBar?) {
                isSeeking = false
                progressBar?.let { player.seekTo(it.getProgress().toLong()) }
            }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lateinit var player: EvnedorPlayer

        // Loads a MediaFile built from an id and URL into this method's local player variable.
        fun setMedia(mediaId: String, mediaUrl: String) {
            val mediaFile = MediaFile(mediaId, mediaUrl)
            player.loadMedia(mediaFile)
        }

        // Registration happens on attach and is undone on detach, so a view that comes back does
        // not receive duplicate callbacks.
        player = EvnedorPlayerSingleton.getInstance(context)
        // Listeners and the receiver are added on attach and removed on detach, so a re-attached
        // view does not get every event twice and a detached one gets none.
        player.addListener(playerEventListener)
        player.addListener(playerUiEventListener)
        LocalBroadcastManager.getInstance(context).registerReceiver((receiver),
            IntentFilter().apply {
                addAction("PLAYER_STARTED")
                addAction("VOLUME")
                addAction("SET_COVER")
            }
        )
        // Every attach resets the shared player to normal speed, then initControls sets up
        // analytics and the volume controls.
        player.setPlaybackSpeed(1f)
        initControls()
    }

    override fun onDetachedFromWindow() {
        // Removes the same two listeners and the receiver registered on attach, then pauses
        // playback, so leaving the screen stops the audio.
        player.removeListener(playerEventListener)
        player.removeListener(playerUiEventListener)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        player.pause()
        super.onDetachedFromWindow()
    }

    /**
     * On every change to playing, starts AudioPlayerService as a foreground service, passing the
     * current metadata in the "metadata" extra.
     */
    inner class PlayerEventListener : EvnedorPlayer.EventListener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                val intent = Intent(context, AudioPlayerService::class.java)
                intent.putExtra("metadata", metadata)
                ContextCompat.startForegroundService(context, intent)
            }
        }
    }

    /**
     * onDetachedFromWindow has an empty default, so implementers must provide only onCreate.
     */
    interface PlayerPageListener {
        fun onCreate(context: Context, pageView: View)

        fun onDetachedFromWindow() {
        }
    }

    /**
     * Any exception is printed and swallowed. A failure part-way leaves the controls after the
     * failing step unconfigured, and firebaseAnalytics stays unassigned if Firebase.analytics
     * itself throws.
     */
    private fun initControls() {
        try {
            firebaseAnalytics = Firebase.analytics
            titleTextView.setEllipsize(TextUtils.TruncateAt.END)
            titleTextView.setSingleLine(false)
            titleTextView.setSelected(true)

            evnedorPlayerVersion.setText("v1.3.0");
            volumeSeekbar = findViewById<View>(R.id.volumeSeekbar) as SeekBar
            val audioManager = getContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // The bar's range is the system's music-stream volume steps, not a percentage.
            volumeSeekbar.setProgress(streamVolume)
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))

            updateProgress()
            updatePlayPauseButton()
            updateDuration()

            volumeSeekbar.setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                // Writes to the system volume on every change, including changes set from code by
                // updateVolumeSeekbar. Flags of 0 request no system volume UI.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    firebaseAnalytics.logEvent("player_volume") {
                    }
                }
            })

            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        } catch( e: Exception){
            e.printStackTrace()
        }
    }

    private fun createPlaySpeedMenu(context: Context, anchor: View): PopupMenu {
        // Menu item ids are the indexes into this array, which is how the click handler finds the
        // chosen speed.
        val readingSpeeds = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)
        val menu = PopupMenu(context, anchor)

        readingSpeeds.forEachIndexed { index, speed ->
            val item = menu.menu.add(0, index, 0, "${speed}X")
            item.setCheckable(true)
            val s: String = speed.toString().replace(".", ",")
            val readingSpeedForTalkback = s.replace("X", "")
            item.isChecked = index == -1
        }

        // Makes the speed items a single-choice group: checking the clicked item unchecks the
        // others. No item starts checked.
        menu.menu.setGroupCheckable(0, true, true)
        menu.setOnMenuItemClickListener { item: MenuItem ->
            val selected = readingSpeeds[item.itemId]
            item.isChecked = true
            player.setPlaybackSpeed(selected)
            setPlaySpeedButtonText(selected)
            // The item title with "." turned into "," and the "X" removed; for example, "1.25X" is
            // announced as "1,25".
            val textSpeech = item.toString().replace(".", ",").replace("X", "")
            sleepTimerButtonText.announceForAccessibility(context.getString(R.string.player_reading_speed_button_accessibility_title, textSpeech))
            firebaseAnalytics.logEvent("player_playback_speed") {
                param("value", selected.toString())
            }
            true
        }

        return menu
    }

    /**
     * Shows the speed as "<speed>X", for example "1.5X". The accessibility description uses the
     * same speed with a comma as the decimal separator, for example "1,5".
     */
    private fun setPlaySpeedButtonText(speed: Float = 1f) {
        playSpeedButton.setText("" + speed + "X")
        val s: String = speed.toString().replace(".", ",")
        val readingSpeedForTalkback = s.replace("X", "")
        playSpeedButton.setContentDescription(context.getString(R.string.player_reading_speed_button_accessibility_title, readingSpeedForTalkback))
    }

    private fun createSleepTimerMenu(context: Context, anchor: View): PopupMenu {
        val menu = PopupMenu(context, anchor)

        sleepOptions.forEachIndexed { index, minutes ->
            val title: String = if (index > 0) "$minutes ${resources.getString(R.string.timer_minutes)}" else resources.getString(R.string.timer_off)
            val item = menu.menu.add(0, index, 0, title)
            item.setCheckable(true)
            item.isChecked = index == -1
            menu.menu.setGroupCheckable(0, true, true)
        }

        menu.setOnMenuItemClickListener { item: MenuItem ->
            currentSleepOption = item.itemId
            sleepTimerButtonText.announceForAccessibility(context.getString(R.string.player_timer_active_button_accessibility_title, item.toString()))
            item.isChecked = true

            // Drops any pending countdown refresh, so choosing again does not leave two refresh
            // loops running.
            removeCallbacks(updateSleepTimerTextAction)

            if (currentSleepOption == 0) {
                player.cancelSleepTimer()
                updateSleepTimerText()
                currentSleepOption = -1;
                firebaseAnalytics.logEvent("player_sleep_timer") {
                    param("value", "off")
                }
            } else {
                val minutes = sleepOptions[currentSleepOption]
                // The minute value times 60, so the 15-minute entry passes 900 to setSleepTimer.
                player.setSleepTimer(minutes * 60)
                updateSleepTimerText()
                firebaseAnalytics.logEvent("player_sleep_timer") {
                    param("value", minutes.toString())
                }
            }
            true
        }

        return menu
    }

    private fun updateVolumeSeekbar() {
        val audioManager = getContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        volumeSeekbar.setProgress(streamVolume)
    }

    /**
     * Shows the remaining sleep time, then while time remains schedules itself again after the
     * part of a second beyond whole seconds. For example, 4300 ms waits 300 ms, so the next run
     * falls on the 4000 ms boundary where the shown seconds change.
     */
    private fun updateSleepTimerText() {
        val ms = player.getRemainingSleepTimeMs()

        setSleepTimerButtonText(ms)

        if (ms > 0) {
            val nextUpdateTimeMs = ms % 1000
            postDelayed(updateSleepTimerTextAction, nextUpdateTimeMs)
        }
    }

    private fun setSleepTimerButtonText(ms: Long) {
        // Rounds up, so 500 ms shows as 00:00:01 instead of hiding the label before the timer
        // ends.
        val seconds = ceil(ms / 1000.0).toLong()

        if (seconds > 0) {
            // Splits whole seconds into zero-padded hours, minutes and seconds; for example, 3725
            // s gives "01:02:05".
            val h: String = (seconds / 3600).toString().padStart(2, '0')
            val m: String = ((seconds / 60 % 60).toString()).padStart(2, '0')
            val s: String = (seconds % 60).toString().padStart(2, '0')

            sleepTimerButtonText.text = "$h:$m:$s"
            sleepTimerButtonText.visibility = VISIBLE
        } else {
            sleepTimerButtonText.visibility = GONE
        }
    }


    fun setCoverUrl(url: String) {
        // Runs on a background dispatcher, so the network fetch and decode stay off the main
        // thread. Only setting the images is posted back to the UI thread.
        GlobalScope.launch(Dispatchers.Default) {
            var cover: Bitmap? = null;
            try {
                // The first pass decodes only the image bounds. Those bounds let
                // calculateInSampleSize choose a downscale factor for a 300×300 target.
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                URL(url).openConnection().getInputStream().use {
                    BitmapFactory.decodeStream(
                        it,
                        null,
                        options
                    )
                }
                options.inSampleSize = ImageStorageManager.calculateInSampleSize(
                    options,
                    300,
                    300
                )
                options.inJustDecodeBounds = false
                // Opens a second connection, because the first stream was consumed by the bounds
                // pass.
                cover = URL(url).openConnection().getInputStream().use {
                    BitmapFactory.decodeStream(
                        it,
                        null,
                        options
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()

                // On any download or decode error, tries the image saved in internal storage under
                // the current media file's id. If there is no current media file, or that read
                // throws, cover ends up null.
                try {
                    player.getCurrentMediaFile()?.let {
                        cover =
                            ImageStorageManager.getImageFromInternalStorage(
                                context,
                                it.id
                            )
                    }
                } catch (e: Exception) {
                    cover = null
                }
            }

            // A val copy of the var captured by the lambda. The qualified this@ names are needed
            // because the local variable cover shadows the cover field.
            val bitmap = cover
            UiThreadUtil.runOnUiThread {
                if (bitmap != null) {
                    this@EReolenPlayerView.cover.setImageBitmap(bitmap)
                    // The background view shows a blurred copy of the same bitmap. When no bitmap
                    // was found, both views keep whatever they showed before.
                    this@EReolenPlayerView.coverBg.setImageBitmap(BlurBuilder.blur(context, bitmap))
                }
            }
        }
    }

    /**
     * Stores the texts for the foreground service and shows the title and author. The cover URL is
     * only stored here; setCoverUrl loads the image.
     */
    fun setMetaData(title: String, author: String, coverImageUrl: String) {
        metadata = PlayerItem(title, author, coverImageUrl, null)

        titleTextView.setText(title)
        authorTextView.setText(author)
    }

    fun setSample(isbn: String) {
        // Uses the env value at the time of the call, so setEnv must come first to load from
        // another backend.
        val evnedorSample = EvnedorSample(isbn, env)
        player.loadMedia(evnedorSample)
    }

    fun setOrder(identifier: String, expirationDate: String) {
        // Treats the string as seconds and multiplies by 1000 for Date's milliseconds; for
        // example, "60" becomes 60000. A non-numeric string throws NumberFormatException.
        val expirationDateTimestamp = expirationDate.toLong() * 1000
        val expirationDate = Date(expirationDateTimestamp)
        val evnedorOrder = EvnedorOrder(identifier, expirationDate, env);
        player.loadMedia(evnedorOrder)
    }

    /**
     * Uses isPlayingOrBuffering, the same test as the play button's click handler, so the icon and
     * the click action stay in step.
     */
    private fun updatePlayPauseButton() {
        if (player.isPlayingOrBuffering) {
            playButton.setImageResource(R.drawable.ic_pause)
            playButton.setContentDescription(context.getString(R.string.player_pause_button_accessibility_title))
        } else {
            playButton.setImageResource(R.drawable.ic_play)
            playButton.setContentDescription(context.getString(R.string.player_play_button_accessibility_title))
        }
    }

    /**
     * Updates the remaining-time label, the thumb and the buffered mark, then schedules the next
     * refresh. While playing, the delay targets the next whole media second, scaled by the
     * playback speed and kept between 200 and 1000 ms.
     */
    fun updateProgress() {
        val position = player.getContentPosition()
        val bufferedPosition = player.getContentBufferedPosition()
        // Remaining time never goes below zero, even if the position passes the reported duration.
        val duration = Math.max(player.getDuration() - position, 0);
        val durationFormat = Util.getStringForTime(formatBuilder, formatter, duration)
        textViewDuration.setText(
            resources.getString(R.string.duration_left, durationFormat)
        )
        if (!isSeeking) {
            progressBar.setProgress(position.toInt())
        }
        progressBar.setSecondaryProgress(bufferedPosition.toInt())
        // Remove scheduled updates.
        removeCallbacks(updateProgressAction)
        // Schedule an update if necessary.
        val playbackState = player.getPlaybackState()
        if (playbackState == Player.STATE_READY && player.getPlayWhenReady()) {
            // For example, position 12345 ms leaves 655 ms to the next second. At speed 1.5 that
            // is 436 ms of real time; at 0.5 it would be 1310 ms, which is then clamped to 1000.
            val mediaTimeDelayMs = Math.min(MAX_UPDATE_INTERVAL_MS, 1000 - position % 1000);
            val speed = player.playbackParameters.speed
            var delayMs: Long =
                if (speed > 0) { (mediaTimeDelayMs / speed).toLong() } else { MAX_UPDATE_INTERVAL_MS; };
            delayMs = Util.constrainValue(delayMs, UPDATE_INTERVAL_MS, MAX_UPDATE_INTERVAL_MS);
            postDelayed(updateProgressAction, delayMs)
        } else if (playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE) {
            postDelayed(updateProgressAction, MAX_UPDATE_INTERVAL_MS)
        }
    }

    fun onClose() {
        player.stop()
    }

    fun updateDuration() {
        // The bar's range is the duration in milliseconds, the same unit that setProgress and
        // seekTo use.
        progressBar.max = player.getDuration().toInt()
    }

    fun setEnv(env: Configuration.Environment) {
        this.env = env
    }

    /**
     * Redraws the controls from player callbacks. On a timeline change the range is updated before
     * the position, so the thumb lands within the new maximum.
     */
    inner class PlayerUiEventListener(private val context: Context) : EvnedorPlayer.EventListener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            updateDuration()
            updateProgress()
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            updatePlayPauseButton()
            updateProgress()
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.d("PlayerActivity", "Playback error: ${error.message}")
            // Reports playback errors to the user in a long toast, and in the log.
            Toast.makeText(context, "Playback error: ${error.message}", Toast.LENGTH_LONG).show()
        }

        override fun onPositionDiscontinuity(reason: Int) {
            updateProgress()
        }

        override fun onSleepTimerExpired() {
            // Clears the stored sleep choice when the timer expires.
            currentSleepOption = -1
        }
    }

    /**
     * A mutable holder for a title, author, cover bitmap and the cover's URL.
     */
    inner class Metadata(var title: String, var author: String, var cover: Bitmap?, var coverImageUrl: String)
}
