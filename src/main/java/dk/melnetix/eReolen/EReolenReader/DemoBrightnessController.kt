/*
 * Sets or clears a brightness override on the activity window, giving screen and button brightness
 * the same value.
 */
package dk.melnetix.eReolen.EReolenReader

import android.view.WindowManager
import dk.melnetix.eReolen.MainActivity
import kotlin.math.max
import kotlin.math.min

class DemoBrightnessController(private val activity: MainActivity) {
	fun set(brightness: Int) {
		// Clamp the percentage to the range 0.01..1.0
		val brightnessF = max(min(brightness.toFloat() / 100.0f, 1.0f), 0.01f)
		setBrightness(brightnessF)
	}

	fun reset() {
		// BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
		setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE.toFloat())
	}

	private fun setBrightness(brightness: Float) {
		val lp = activity.window.attributes
		lp.buttonBrightness = brightness
		lp.screenBrightness = brightness
		// Assigning attributes back is what makes the window apply the changed values.
		activity.window.attributes = lp
	}
}
