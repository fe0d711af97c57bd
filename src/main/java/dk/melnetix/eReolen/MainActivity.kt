/*
 * Hosts the React Native component named ereolen, showing a splash screen and drawing edge to edge
 * behind a black navigation bar with the light-bar appearance cleared. It relays volume and back
 * key releases as local broadcasts aimed at player classes, synchronizes through
 * EvnedorSynchronizationService whenever the activity pauses, and rewrites ARC view intents to the
 * standard ACTION_VIEW in both getIntent and onNewIntent. Back presses the framework passes to the
 * default handler move the task to the background instead of finishing it.
 */
package dk.melnetix.eReolen

import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsetsController
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.ReactActivity
import com.evnedor.readercomponent.services.EvnedorSynchronizationService
import dk.melnetix.eReolen.EReolenPlayer.AudioPlayerService
import dk.melnetix.eReolen.EReolenPlayer.EReolenPlayerView
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {
  var mAudioManager: AudioManager? = null
  private var firstRun: Boolean? = true

  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreen.show(this)
    // Passing null instead of savedInstanceState means the base class restores no saved state.
    super.onCreate(null)

    // Set screen orientation based on portrait_only resource
    requestedOrientation = if (getResources().getBoolean(R.bool.portrait_only)) {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      } else {
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
      };

    // Lay out the content behind the system bars
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false)
    } else {
      @Suppress("DEPRECATION")
      window.decorView.systemUiVisibility = (
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      )
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.navigationBarColor = ContextCompat.getColor(this, android.R.color.black)
        val controller = window.insetsController
        controller?.setSystemBarsAppearance(
          0,
          WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        )
    } else {
        window.navigationBarColor = ContextCompat.getColor(this, android.R.color.black)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
    }
  }

  override fun onResume() {
    super.onResume()
  }

  override fun onDestroy() {
    super.onDestroy()
  }

  override fun onPause() {
    EvnedorSynchronizationService.getInstance(applicationContext).synchronize()
    super.onPause()
  }

  override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
    when (keyCode) {
      KeyEvent.KEYCODE_VOLUME_UP -> {
        var intent: Intent = Intent(this, EReolenPlayerView::class.java)
        // Both volume keys send the same VOLUME action, so the broadcast does not carry which way
        // the volume changed.
        intent.action = "VOLUME"
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
      }
      KeyEvent.KEYCODE_VOLUME_DOWN -> {
        var intent: Intent = Intent(this, EReolenPlayerView::class.java)
        intent.action = "VOLUME"
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
      }
      KeyEvent.KEYCODE_BACK -> {
        var intent: Intent = Intent(this, AudioPlayerService::class.java)
        intent.action = "PLAYER_STOPPED";
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
      }
    }
      // Every key release is still passed to the superclass after any broadcast, so default
      // handling runs too.
      return super.onKeyUp(keyCode, event)
  }

  override fun onStart(){
      super.onStart()
      // Hardware volume keys then adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC)
  }

  override fun getMainComponentName(): String = "ereolen"

  override fun getIntent(): Intent? {
    var intent = super.getIntent()
    if (intent != null && intent.action == "org.chromium.arc.intent.action.VIEW") {
      intent = Intent(intent).setAction(Intent.ACTION_VIEW)
    }
    return intent
  }

  override fun onNewIntent(intent: Intent?) {
    if (intent != null && intent.action == "org.chromium.arc.intent.action.VIEW") {
      super.onNewIntent(Intent(intent).setAction(Intent.ACTION_VIEW))
    }else{
      super.onNewIntent(intent)
    }
  }

  override fun invokeDefaultOnBackPressed() {
    moveTaskToBack(true)
  }
}
