package dk.melnetix.eReolen.EReolenReader

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evnedor.readercomponent.channel.navigation.NavItem
import com.evnedor.readercomponent.common.Environment
import com.evnedor.readercomponent.options.Palette
import com.evnedor.readercomponent.persistence.db.MarkingDatabase
import dk.melnetix.eReolen.EReolenReader.DemoPaletteController.PaletteType
import dk.melnetix.eReolen.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.renderer.RendererStandIn
import stubs.server.StandInMedia

@RunWith(RobolectricTestRunner::class)
class ReaderPopupsTest : ReaderHarness() {

    @Test
    fun settingsPopupShowsAndAppliesTheOptions() {
        server.addBookSample("sample-pdf", "Pdf", "Author", StandInMedia.pdf("A page"))
        val (view, renderer) = open(item("sample-1", "sample"))
        view.binding.settings.performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        fun <T : View> find(id: Int): T = popup.contentView.findViewById(id)
        renderer.idleUntil { find<TextView>(R.id.fontSizeText).text == "140%" }
        assertEquals("100%", find<TextView>(R.id.lineHeightText).text.toString())

        // Steps stop at both ends: font size 1.4 up to 4.0, back down to 0.8; line height stays at 1.0, then 1.1
        fun tap(id: Int, times: Int = 1) = repeat(times) { find<View>(id).performClick(); renderer.idleUntil { true } }
        tap(R.id.fontSizeIncrease, 20)
        tap(R.id.lineHeightDecrease, 2)
        tap(R.id.lineHeightIncrease)
        tap(R.id.radioStack)
        renderer.idleUntil { options.getString("rendererMode") == "2" && options.getDouble("lineHeightScaleFactor") > 1.05 }
        assertEquals(4.0, renderer.options.getDouble("fontSizeScaleFactor"), 0.001)
        assertEquals("400% 110%", "${find<TextView>(R.id.fontSizeText).text} ${find<TextView>(R.id.lineHeightText).text}")
        tap(R.id.fontSizeDecrease, 20)
        renderer.idleUntil { options.getDouble("fontSizeScaleFactor") < 0.81 }
        assertEquals("80%", find<TextView>(R.id.fontSizeText).text.toString())

        // The palette applies and recolours the reader
        tap(R.id.radioPaletteNight)
        renderer.idleUntil { !options.isNull("palette") && view.binding.webView.visibility == View.VISIBLE }
        assertEquals("#000000", renderer.options.getJSONObject("palette").getString("backgroundLight"))
        assertEquals(Color.BLACK, (view.binding.topBar.background as ColorDrawable).color)

        // Brightness slider, then the system-brightness checkbox resets and sets it again
        find<SeekBar>(R.id.brightnessSlider).progress = 40
        assertEquals(0.4f, activity.window.attributes.screenBrightness, 0.001f)
        tap(R.id.checkboxSystemBrightness)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
        tap(R.id.checkboxSystemBrightness)
        assertEquals(0.4f, activity.window.attributes.screenBrightness, 0.001f)
        renderer.idleUntil { options.getJSONObject("customData").optString("brightness") == "40" }

        // A PDF has no font size or line height: their rows are hidden
        val (pdfView, pdfRenderer) = open(item("sample-pdf", "sample"))
        pdfView.binding.settings.performClick()
        val pdfPopup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        pdfRenderer.idleUntil { (pdfPopup.findViewById<View>(R.id.fontSizeText).parent as View).visibility == View.GONE }
        assertEquals(View.GONE, (pdfPopup.findViewById<View>(R.id.lineHeightText).parent as View).visibility)
        assertEquals(View.VISIBLE, pdfPopup.findViewById<View>(R.id.radioGroupRendererMode).visibility)
    }

    @Test
    fun contentsListTheChaptersAndBookmarksAndTheBookmarkButtonStoresMarkings() {
        downloadedOrder("order-2")
        val (view, renderer) = open(item("order-2", "order"), toc = listOf("Part" to 0, "Chapter 1" to 700, "Chapter 2" to 2000))

        // The bookmark button toggles a bookmark on the page; the icon follows; the marking is stored
        view.binding.bookmarkButton.performClick()
        renderer.idleUntil { view.currentViewHasBookmark }
        val dao = MarkingDatabase.getInstance(RuntimeEnvironment.getApplication()).markingDao()
        fun stored() = runBlocking(Dispatchers.IO) { dao.getAll("order-2", Environment.LIVE.ordinal).map { it.value } }
        renderer.idleUntil { stored().contains("0") }

        val recycler = view.contentViewBinding.navigationItemsRecycler
        openContents(view, renderer)
        fun rows() = (0 until recycler.adapter!!.itemCount).map { row(recycler, it) }
        assertEquals(listOf(" Part ", " Chapter 1 ", " Chapter 2 "), rows().map { it.findViewById<TextView>(R.id.chapter_title).text.toString() })
        rows()[2].performClick()
        renderer.idleUntil { position == 2000 }

        openContents(view, renderer)
        view.contentViewBinding.tabs.getTabAt(1)!!.select()
        assertEquals(2, recycler.adapter!!.itemCount)
        rows()[1].performClick()
        renderer.idleUntil { position == 1500 }

        // Toggled again on a bookmarked page: removed, and the icon follows
        view.binding.bookmarkButton.performClick()
        renderer.idleUntil { !view.currentViewHasBookmark }
        renderer.idleUntil { !stored().contains("1500") }
        assertEquals(listOf("0"), stored())

        // Opened again, the bookmarks tab lists the bookmarks as they are now
        openContents(view, renderer)
        view.contentViewBinding.tabs.getTabAt(1)!!.select()
        assertEquals(1, recycler.adapter!!.itemCount)
        rows()[0].performClick()
        renderer.idleUntil { position == 0 }
    }

    @Test
    fun contentsOfABookWithoutBookmarksOpenAgainAndShowTheBookmarksTabOnceOneIsAdded() {
        val (view, renderer) = open(item("sample-1", "sample"), toc = listOf("Part" to 0, "Chapter 1" to 700))
        val tabs = view.contentViewBinding.tabs
        fun tabTexts() = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        repeat(2) {
            openContents(view, renderer)
            assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)
            assertEquals(listOf("KAPITLER"), tabTexts())
            view.contentViewBinding.closeContentButton.performClick()
        }

        view.binding.bookmarkButton.performClick()
        renderer.idleUntil { view.currentViewHasBookmark }
        openContents(view, renderer)
        assertEquals(listOf("KAPITLER", "BOGMÆRKER"), tabTexts())
        tabs.getTabAt(1)!!.select()
        assertEquals(1, view.contentViewBinding.navigationItemsRecycler.adapter!!.itemCount)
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

    /** Taps the contents button and waits until the popup lists this opening's items. */
    private fun openContents(view: EReolenReaderView, renderer: RendererStandIn) {
        val before = view.contentViewBinding.navigationItemsRecycler.adapter
        view.binding.navButton.performClick()
        renderer.idleUntil { view.contentViewBinding.navigationItemsRecycler.adapter !== before }
    }

    /** The row view of [position], as the list binds it. */
    private fun row(recycler: RecyclerView, position: Int): View {
        @Suppress("UNCHECKED_CAST")
        val adapter = recycler.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return adapter.createViewHolder(recycler, 0).also { adapter.bindViewHolder(it, position) }.itemView
    }
}
