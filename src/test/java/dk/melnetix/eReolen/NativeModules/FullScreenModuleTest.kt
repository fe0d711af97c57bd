/*
 * Checks FullScreenModule against a MainActivity built by Robolectric. It calls the module's on
 * and off methods as JavaScript would and runs the main looper so posted work takes effect. It
 * then reads the decor view's system UI flags and the requested orientation. With the activity
 * destroyed first, the calls are expected to leave both as they were.
 */
package dk.melnetix.eReolen.NativeModules

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import com.facebook.react.ReactApplication
import dk.melnetix.eReolen.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The FullScreen module, as JavaScript calls it on the module MainApplication's packages made. */
@RunWith(RobolectricTestRunner::class)
class FullScreenModuleTest {
    /**
     * Assertions AND the flags with this mask, so other system UI flags set on the decor view do
     * not affect them.
     */
    private val immersive = View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    /**
     * The module is found by its registered name "FullScreen"; single fails on zero or several
     * matches.
     */
    private fun module() = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
        .reactInstanceManager.nativeModules.single { it.name == "FullScreen" } as FullScreenModule

    /**
     * idle() runs everything queued on the main looper, so work the module posts is applied before
     * the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun immersiveModeAndLandscapeFollowTheCalls() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = activity.window.decorView
        val module = module()

        module.onFullScreen()
        module.onLandscapeMode()
        idle()
        assertEquals(immersive, decor.systemUiVisibility and immersive)
        // Landscape mode leaves the orientation unspecified rather than forcing landscape; turning
        // it off sets portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)

        module.offFullScreen()
        module.offLandscapeMode()
        idle()
        assertEquals(0, decor.systemUiVisibility and immersive)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun withNoCurrentActivityNothingHappens() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val module = module()
        // After destroy there is no current activity; the kept reference still lets the test read
        // the window.
        controller.pause().stop().destroy()

        module.onFullScreen()
        module.onLandscapeMode()
        idle()
        assertEquals(0, activity.window.decorView.systemUiVisibility and immersive)
        // The orientation stays portrait, as the activity was left.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }
}
