/*
 * Recolours the reader's chrome from a chosen Palette and maps palettes back to one of three named
 * types. setPalette stores the palette and calls updateUi. updateUi parses the palette's CSS
 * colours, or falls back to app colour resources, and tints bars, buttons, seek bar and progress
 * views. Hiding the web view here and revealing it through showReader is left to the caller's
 * order of calls.
 */
package dk.melnetix.eReolen.EReolenReader

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.evnedor.readercomponent.options.Palette
import dk.melnetix.eReolen.R

class DemoPaletteController(private val view: EReolenReaderView) {
    /**
     * Null means no palette is set, so updateUi uses the resource colours.
     */
    private var currentPalette : Palette? = null

	private val palettes : HashMap<PaletteType, Palette> = hashMapOf(
          PaletteType.PublicationDefault to Palette("#FFFFFF", "#F0F0F0", "#000000", "#000000", "#2D68EC")
        , PaletteType.Night to Palette("#000000", "#303030", "#b2b2b2", "#b2b2b2", "#d48872")
        , PaletteType.Sepia to Palette("#f9e6d9", "#e4d1c4", "#776965", "#4c413e", "#7a5b48")
    )

    /**
     * Returns the map itself rather than a copy, so changes made by callers also change what
     * getPaletteType matches against.
     */
    fun getPalettes() : HashMap<PaletteType, Palette> {
        return palettes
    }

    /**
     * Compares with ==, so the result depends on Palette's equals; null or any palette that
     * matches neither Night nor Sepia gives PublicationDefault.
     */
    fun getPaletteType(palette: Palette?) : PaletteType {
        if (palette == palettes[PaletteType.Night])
            return PaletteType.Night
        if (palette == palettes[PaletteType.Sepia])
            return PaletteType.Sepia

        return PaletteType.PublicationDefault
    }

	// Supports both #RRGGBB and #RRGGBBAA formats (#RRGGBBAA is not supported by Color.parseColor)
	private fun parseCssColor(value: String): Int {
		// Alpha is last in the string but first in argb: "#11223344" gives a=0x44, r=0x11, g=0x22,
		// b=0x33; anything else goes to Color.parseColor, which throws on formats it rejects.
		return if (value.startsWith("#") && value.length == 9) { // #RRGGBBAA
			val a = value.substring(7..8).toInt(16)
			val r = value.substring(1..2).toInt(16)
			val g = value.substring(3..4).toInt(16)
			val b = value.substring(5..6).toInt(16)
			Color.argb(a, r, g, b)
		} else {
			Color.parseColor(value)
		}
	}

	fun showReader() {
        view.binding.webView.visibility = View.VISIBLE
    }

    fun setPalette(palette: Palette?, hideReader: Boolean = false) {
        currentPalette = palette
        updateUi(hideReader)
    }

    fun updateUi(hideReader: Boolean = false) {
        // Each colour falls back on its own: a null palette or a null field uses the matching
        // R.color value.
        val backgroundColor = currentPalette?.backgroundLight?.let { parseCssColor(it) } ?: ContextCompat.getColor(view.context, R.color.readerBackgroundColor)
        val textColor = currentPalette?.foregroundLight?.let { parseCssColor(it) } ?: ContextCompat.getColor(view.context, R.color.readerTextColor)
        val backgroundView = view.rootView

        // Only ever hides here; showReader is the call in this class that sets the web view
        // visible again.
        if (hideReader) {
            view.binding.webView.visibility = View.INVISIBLE
        }

        // Update background to the palette one, or reset to your otherwise defined value
        backgroundView.setBackgroundColor(backgroundColor)
        view.binding.bottomTabBar.setBackgroundColor(backgroundColor)
        view.binding.topBar.setBackgroundColor(backgroundColor)

        view.binding.navButton.setColorFilter(textColor)
        view.binding.bookmarkButton.setColorFilter(textColor)
        view.binding.root.setBackgroundColor(backgroundColor)
        view.binding.settings.setColorFilter(textColor)
        view.binding.back.setColorFilter(textColor)

		// SRC_ATOP paints textColor over the drawable's opaque pixels, keeping its shape.
		view.binding.seekBar.progressDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.binding.seekBar.thumb.setColorFilter(
                    textColor,
					PorterDuff.Mode.SRC_ATOP
            );
        }

        view.binding.root.setBackgroundColor(backgroundColor)

        // mutate gives this label its own drawable state, so tinting it does not change other
        // drawables loaded from the same resource.
        val progressLabelBackground = DrawableCompat.wrap(view.binding.scrollProgress.background).mutate()
        DrawableCompat.setTint(progressLabelBackground, textColor)
        // The label text takes the background colour so it contrasts with its textColor-tinted
        // background.
        view.binding.scrollProgress.setTextColor(backgroundColor)

        view.binding.progressTextView.setTextColor(textColor)
        view.binding.progressTextSpinner.indeterminateDrawable.setTint(textColor)
    }

    enum class PaletteType {
        PublicationDefault, Night, Sepia
    }
}
