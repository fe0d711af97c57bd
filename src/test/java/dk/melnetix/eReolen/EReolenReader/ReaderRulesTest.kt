package dk.melnetix.eReolen.EReolenReader

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.ContextCompat
import com.evnedor.readercomponent.channel.navigation.NavItem
import com.evnedor.readercomponent.options.Palette
import dk.melnetix.eReolen.R
import dk.melnetix.eReolen.models.OptionsViewModel
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import dk.melnetix.eReolen.EReolenReader.DemoPaletteController.PaletteType

@RunWith(RobolectricTestRunner::class)
class ReaderRulesTest : ReaderHarness() {

    @Test
    fun optionStepsStopAtBothEnds() {
        val (view, renderer) = open(item("sample-1", "sample"))
        val model = OptionsViewModel(view.mReader.optionsController, DemoBrightnessController(activity), DemoPaletteController(view), "v")
        fun steps(times: Int, step: () -> Unit, value: () -> Float): Float { repeat(times) { step() }; return value() }
        assertEquals(4.0f, steps(20, model::increaseFontScale) { model.fontSizeScaleFactor })
        assertEquals(0.8f, steps(20, model::decreaseFontScale) { model.fontSizeScaleFactor })
        assertEquals(1.0f, steps(2, model::decreaseLineHeightScale) { model.lineHeightScaleFactor })
        assertEquals(1.1f, steps(1, model::increaseLineHeightScale) { model.lineHeightScaleFactor })
        assertEquals(4.0f, steps(12, model::increaseLineHeightScale) { model.lineHeightScaleFactor })
        renderer.idleUntil { options.getDouble("lineHeightScaleFactor") == 4.0 }
        assertEquals(0.8, renderer.options.getDouble("fontSizeScaleFactor"), 0.001)
    }

    @Test
    fun paletteTypesMatchByColoursAndCssColoursKeepTheirAlpha() {
        val (view, _) = open()
        val palettes = DemoPaletteController(view)
        assertEquals(PaletteType.Night, palettes.getPaletteType(Palette("#000000", "#303030", "#b2b2b2", "#b2b2b2", "#d48872")))
        assertEquals(PaletteType.Sepia, palettes.getPaletteType(palettes.getPalettes()[PaletteType.Sepia]!!.copy()))
        assertEquals(PaletteType.PublicationDefault, palettes.getPaletteType(Palette("#000000", "#303030", "#b2b2b2", "#b2b2b2", "#ffffff")))
        assertEquals(PaletteType.PublicationDefault, palettes.getPaletteType(null))

        palettes.setPalette(Palette("#11223380", "#000000", "#445566", "#000000", "#000000"))
        assertEquals(Color.argb(0x80, 0x11, 0x22, 0x33), (view.binding.topBar.background as ColorDrawable).color)
        assertEquals(Color.rgb(0x44, 0x55, 0x66), view.binding.progressTextView.currentTextColor)
        palettes.setPalette(null, hideReader = true)
        assertEquals(ContextCompat.getColor(view.context, R.color.readerBackgroundColor), (view.binding.topBar.background as ColorDrawable).color)
        assertEquals(View.INVISIBLE, view.binding.webView.visibility)
    }

    @Test
    fun flatteningKeepsReadingOrderWithLevels() {
        fun nav(title: String, vararg children: NavItem) = NavItem(title, annotationTarget = JsonPrimitive(title), children = if (children.isEmpty()) null else arrayOf(*children))
        val flat = ArrayList<FlattenedNavItem>()
        flattenNavItems(arrayOf(nav("A", nav("A1", nav("A1a")), nav("A2")), nav("B")), flat)
        assertEquals(listOf("A" to 0, "A1" to 1, "A1a" to 2, "A2" to 1, "B" to 0), flat.map { it.title to it.level })
        assertEquals("\"A1a\"", flat[2].annotationTargetJson)
    }
}
