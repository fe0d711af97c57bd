package dk.melnetix.eReolen.EReolenReader

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnedor.readercomponent.common.Environment
import com.evnedor.readercomponent.persistence.db.MarkingDatabase
import dk.melnetix.eReolen.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        assertEquals("100%", find<TextView>(R.id.lineHeightText).text)

        find<View>(R.id.fontSizeIncrease).performClick()
        find<View>(R.id.lineHeightIncrease).performClick()
        find<View>(R.id.radioStack).performClick()
        renderer.idleUntil { options.getString("rendererMode") == "2" && options.getDouble("lineHeightScaleFactor") > 1.05 }
        assertEquals(1.6, renderer.options.getDouble("fontSizeScaleFactor"), 0.001)
        assertEquals("160%", find<TextView>(R.id.fontSizeText).text)

        // The palette applies and recolours the reader
        find<View>(R.id.radioPaletteNight).performClick()
        renderer.idleUntil { !options.isNull("palette") && view.binding.webView.visibility == View.VISIBLE }
        assertEquals("#000000", renderer.options.getJSONObject("palette").getString("backgroundLight"))
        assertEquals(Color.BLACK, (view.binding.topBar.background as ColorDrawable).color)

        // Brightness slider, then the system-brightness checkbox resets and sets it again
        find<SeekBar>(R.id.brightnessSlider).progress = 40
        assertEquals(0.4f, activity.window.attributes.screenBrightness, 0.001f)
        find<View>(R.id.checkboxSystemBrightness).performClick()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
        find<View>(R.id.checkboxSystemBrightness).performClick()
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

        view.binding.navButton.performClick()
        val recycler = view.contentViewBinding.navigationItemsRecycler
        renderer.idleUntil { recycler.adapter?.itemCount == 3 }
        fun rows() = (0 until recycler.adapter!!.itemCount).map { row(recycler, it) }
        assertEquals(listOf(" Part ", " Chapter 1 ", " Chapter 2 "), rows().map { it.findViewById<TextView>(R.id.chapter_title).text.toString() })
        rows()[2].performClick()
        renderer.idleUntil { position == 2000 }

        view.contentViewBinding.tabs.getTabAt(1)!!.select()
        assertEquals(2, recycler.adapter!!.itemCount)
        rows()[1].performClick()
        renderer.idleUntil { position == 1500 }

        // Toggled again on a bookmarked page: removed, and the icon follows
        view.binding.bookmarkButton.performClick()
        renderer.idleUntil { !view.currentViewHasBookmark }
        renderer.idleUntil { !stored().contains("1500") }
        assertEquals(listOf("0"), stored())
    }

    /** The row view of [position], as the list binds it. */
    private fun row(recycler: RecyclerView, position: Int): View {
        @Suppress("UNCHECKED_CAST")
        val adapter = recycler.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return adapter.createViewHolder(recycler, 0).also { adapter.bindViewHolder(it, position) }.itemView
    }
}
