/*
 * Tests the navigation collection screen in a plain AppCompatActivity. rows() commits a fragment
 * in place of the content view and lays out its RecyclerView at 1080×1920 so the rows exist as
 * children, then returns them. The first test checks that nested items appear flattened and
 * indented by depth, with prefixes prepended. It also checks that a tap finishes the activity with
 * the item's JSON target as its result. The second checks the pager's titles and pages, one per
 * collection type.
 */
package dk.melnetix.eReolen.ui.main

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evnedor.readercomponent.channel.navigation.NavItem
import com.evnedor.readercomponent.channel.navigation.NavItemCollection
import com.evnedor.readercomponent.channel.navigation.NavigationCollectionType
import dk.melnetix.eReolen.EReolenReader.EReolenReaderView
import dk.melnetix.eReolen.R
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The navigation collection screen: the collection fragment and its pager adapter. */
@RunWith(RobolectricTestRunner::class)
class NavigationItemCollectionFragmentTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Each item's JSON target is {"cfi": text}, so a tap's result identifies the item; children
     * are null when none are given.
     */
    private fun item(text: String, vararg children: NavItem, prefix: String? = null) =
        NavItem(text, prefix, null, buildJsonObject { put("cfi", text) }, if (children.isEmpty()) null else arrayOf(*children))

    /** Shows fragment in the activity and lays its list out: the rows. */
    private fun rows(fragment: Fragment): List<ViewGroup> {
        // commitNow creates the fragment's views synchronously, so the recycler can be found right
        // after.
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        val recycler = activity.findViewById<RecyclerView>(R.id.navigationItemsRecycler)
        recycler.measure(1080, 1920)
        recycler.layout(0, 0, 1080, 1920)
        // Only children the layout created are returned; all four rows fit in 1920 pixels.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) as ViewGroup }
    }

    private fun ViewGroup.title() = (findViewById<TextView>(R.id.chapter_title)).text.toString()

    @Test
    fun listsTheFlattenedCollectionAndATapReturnsTheTarget() {
        val collection = NavItemCollection(null, arrayOf(
            item("Del 1", item("Kapitel 1", item("Afsnit"), prefix = "1. ")), item("Del 2")
        ), NavigationCollectionType.TOC)
        val rows = rows(NavigationItemCollectionFragment.newInstance(collection))

        // The order is depth first: Del 1, its child Kapitel 1 with prefix "1. ", the grandchild
        // Afsnit, then Del 2.
        assertEquals(listOf("Del 1", "1. Kapitel 1", "Afsnit", "Del 2"), rows.map { it.title() })
        // Margins grow by 20 per level of depth, so the grandchild at depth 2 gets 40.
        assertEquals(listOf(0, 20, 40, 0), rows.map { (it.layoutParams as ViewGroup.MarginLayoutParams).leftMargin })

        // Row 2 is Afsnit, so its target is the expected result.
        rows[2].performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("""{"cfi":"Afsnit"}""",
            shadowOf(activity).resultIntent.getStringExtra(EReolenReaderView.REQUEST_TYPE_ANNOTATION_TARGET))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pagerGivesAPageAndATitlePerCollectionType() {
        // There is one collection per enum value, each holding one item named after its type; only
        // CUSTOM gets its own title, "Noter".
        val collections = NavigationCollectionType.values().map {
            NavItemCollection(if (it == NavigationCollectionType.CUSTOM) "Noter" else null, arrayOf(item(it.name)), it)
        }
        val adapter = SectionsPagerAdapter(activity.supportFragmentManager, collections)

        // Titles follow enum order; CUSTOM shows its collection's title, and the other types show
        // fixed names.
        assertEquals(
            listOf("Chapters", "Page list", "Landmarks", "Noter", "Audio clips", "Illustrations", "Tables", "Video clips"),
            (0 until adapter.count).map { adapter.getPageTitle(it) })
        // The page at index 6 lists the only item of its collection.
        assertEquals(listOf("LIST_OF_TABLES"), rows(adapter.getItem(6)).map { it.title() })
    }
}
