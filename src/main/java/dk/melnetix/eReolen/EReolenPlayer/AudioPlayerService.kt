/*
 * Runs a started, unbound service that keeps a media notification and media-session metadata in
 * step with the player returned by EvnedorPlayerSingleton. onCreate obtains the player and builds
 * the notification manager. Each onStartCommand reads a PlayerItem from the intent, rebuilds the
 * session metadata and attaches the player and session token to the notification manager. The
 * notification listener puts the service in the foreground while the notification is ongoing and
 * stops the service when it is cancelled. Cover art loads asynchronously, and its callback
 * rebuilds the metadata once the bitmap is cached.
 */
package dk.melnetix.eReolen.EReolenPlayer

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaMetadata
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.evnedor.playercomponent.EvnedorPlayer
import dk.melnetix.eReolen.MainActivity
import dk.melnetix.eReolen.R

class AudioPlayerService : Service() {
  companion object {
    private const val PLAYBACK_CHANNEL_ID = "ereolen_channel_id"
    /**
     * The listener receives this id back and passes it to startForeground, so the foreground
     * notification and the player notification are the same one.
     */
    private const val PLAYBACK_NOTIFICATION_ID = 1
  }

  /**
   * Both lateinit fields are set in onCreate, which Android runs before onStartCommand and before
   * the notification manager can call back into the service.
   */
  private lateinit var player: EvnedorPlayer
  private lateinit var bitmapDownloader: BitmapDownloader

  // Exposed getters used by PlayerMediaDescriptionAdapter
  var currentItem: PlayerItem? = null
    private set
  var currentMetadataCompat: MediaMetadataCompat? = null
    private set

  /**
   * Nullable so that onDestroy can drop it; every use goes through a safe call.
   */
  private var playerNotificationManager: PlayerNotificationManager? = null

  override fun onCreate() {
    super.onCreate()

    player = EvnedorPlayerSingleton.getInstance(this)

    bitmapDownloader = BitmapDownloader(this)

    playerNotificationManager = createNotificationManager()
  }

  /**
   * Returns without changing anything when the player has no current media file or that file has
   * no id, so an item that arrives before media is loaded is not stored.
   */
  private fun updateMetadata(newItem: PlayerItem?) {
    val pm = player.getCurrentMediaFile()
    if (pm?.id == null) {
      return
    }

    currentItem = newItem
    updateMediaSessionMetadata()

    player.getMediaSession().setMetadata(currentMetadataCompat)

    playerNotificationManager?.invalidate()

    // This rewrites the entire notification
    playerNotificationManager?.invalidate()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The item must be a PlayerItem stored under the "metadata" extra; getParcelableExtra returns
    // null when the extra is missing.
    val newItem = intent!!.getParcelableExtra<PlayerItem>("metadata")
    updateMetadata(newItem)

    // Attaching the player and the session token on each start lets the notification manager post
    // a notification for the player's state.
    playerNotificationManager?.setPlayer(player)
    playerNotificationManager?.setMediaSessionToken(player.getMediaSession().sessionToken)

    // With START_NOT_STICKY the system does not recreate the service on its own after killing it.
    return Service.START_NOT_STICKY
  }

  /**
   * Builds artist and title from currentItem; the cover is added only when it is already cached.
   * Trace: on the first call the cache misses, get returns null and the metadata has no art; when
   * the download finishes, the callback runs this method again, the cache now hits and the art is
   * included. A cache hit never calls the callback, so this does not repeat endlessly.
   */
  private fun updateMediaSessionMetadata() {
    val item = currentItem ?: return
    var metadataCompat =
        MediaMetadataCompat.Builder()
            .putString(MediaMetadata.METADATA_KEY_ARTIST, item.author)
            .putString(MediaMetadata.METADATA_KEY_TITLE, item.title)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      currentItem?.coverImageUrl?.let {
        // Rebuild the metadata and hand it to the session once the cover has been downloaded
        val image = bitmapDownloader.get(it) {
          updateMediaSessionMetadata()
          player.getMediaSession().setMetadata(currentMetadataCompat)
        }
        if (image != null) {
          metadataCompat.putBitmap(MediaMetadata.METADATA_KEY_ART, image)
        }
      }
    }

    currentMetadataCompat = metadataCompat.build()
  }

  private fun createNotificationManager(): PlayerNotificationManager {
    val notificationManager =
        PlayerNotificationManager.Builder(this, PLAYBACK_NOTIFICATION_ID, PLAYBACK_CHANNEL_ID)
            .setChannelNameResourceId(R.string.playback_channel_name)
            .setMediaDescriptionAdapter(PlayerMediaDescriptionAdapter(this))
            .setNotificationListener(
                object : PlayerNotificationManager.NotificationListener {
                  override fun onNotificationPosted(
                      notificationId: Int,
                      notification: Notification,
                      ongoing: Boolean
                  ) {
                    if (ongoing) {
                      // Make sure the metadata is there after service is started by MediaStyle
                      // notifications
                      player.getMediaSession().setMetadata(currentMetadataCompat)
                      startForeground(notificationId, notification)
                    } else {
                      val isIdle = player.playbackState == Player.STATE_IDLE
                      // stopForeground(true) removes the notification, while false keeps it
                      // visible, so a paused player keeps its notification and an idle one drops
                      // it.
                      stopForeground(isIdle)
                    }
                  }

                  override fun onNotificationCancelled(
                      notificationId: Int,
                      dismissedByUser: Boolean
                  ) {
                    // Runs when the notification is dismissed or its stop action is used; the
                    // service then ends and onDestroy detaches the player.
                    stopSelf()
                  }
                }
            )
            .build()
    notificationManager.setUseStopAction(true)

    return notificationManager
  }

  override fun onDestroy() {
    // Detaching the player stops the manager from observing it after the service is gone.
    playerNotificationManager?.setPlayer(null)
    playerNotificationManager = null
    currentItem = null
    currentMetadataCompat = null

    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  /**
   * Keeps an in-memory cache keyed by URL with no eviction. On a hit, get returns the bitmap at
   * once and skips the callback; on a miss, it starts a load and returns null, and the callback
   * fires later. Two misses for the same URL start two loads.
   */
  inner class BitmapDownloader(private val context: Context) {
    val cachedBitmaps: HashMap<String, Bitmap> = HashMap()
    fun get(url: String, callback: ((Bitmap) -> Unit)?): Bitmap? {
      if (cachedBitmaps.containsKey(url)) {
        return cachedBitmaps.get(url)
      }
      Glide.with(context)
          .asBitmap()
          .load(url)
          .override(256, 256)
          .into(
              object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                  cachedBitmaps.put(url, resource)
                  callback?.invoke(resource)
                }
                // Clearing the target does not remove the cached bitmap.
                override fun onLoadCleared(placeholder: Drawable?) {
                  // ignore
                }
              }
          )
      return null
    }
  }

  inner class PlayerMediaDescriptionAdapter(private val context: Context) :
      PlayerNotificationManager.MediaDescriptionAdapter {

    override fun getCurrentContentTitle(player: Player): String {
      return currentItem?.title ?: ""
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent; FLAG_IMMUTABLE is
     * required from Android 12.
     */
    override fun createCurrentContentIntent(player: Player): PendingIntent? {
      val getIntent = {
        val intent =
            Intent(context, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }

        PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      }

      return getIntent()
    }

    override fun getCurrentContentText(player: Player): String? {
      return currentItem?.author
    }

    /**
     * Returns the cached cover now, or null while calling callback.onBitmap later when the
     * download completes.
     */
    override fun getCurrentLargeIcon(
        player: Player,
        callback: PlayerNotificationManager.BitmapCallback
    ): Bitmap? {
      val cover = currentItem?.coverImageUrl
      if (cover != null) {
        return bitmapDownloader.get(cover) { image -> callback.onBitmap(image) }
      }
      return null
    }
  }
}
