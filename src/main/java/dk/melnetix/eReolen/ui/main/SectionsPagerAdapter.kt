/*
 * Supplies one tab page per navigation item collection, building a
 * NavigationItemCollectionFragment for each position and naming the tab after the collection's
 * type. Positions index straight into itemCollections, so getCount, getItem and getPageTitle all
 * depend on the same list. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen is
 * resumed.
 */
package dk.melnetix.eReolen.ui.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.evnedor.readercomponent.channel.navigation.NavItemCollection
import com.evnedor.readercomponent.channel.navigation.NavigationCollectionType

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter(
    fm: FragmentManager,
    private val itemCollections: List<NavItemCollection>
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * The pager calls this only when it holds no fragment yet for the position, and newInstance
     * puts the collection into the fragment's arguments.
     */
    override fun getItem(position: Int): Fragment {
        return NavigationItemCollectionFragment.newInstance(itemCollections[position])
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // The when covers every collection type; only CUSTOM takes its tab title from the
        // collection itself, and a new type needs its own branch here.
        return when(itemCollections[position].type){
            NavigationCollectionType.TOC -> "Chapters"
            NavigationCollectionType.PAGE_LIST -> "Page list"
            NavigationCollectionType.LANDMARKS -> "Landmarks"
            NavigationCollectionType.CUSTOM -> itemCollections[position].title
            NavigationCollectionType.LIST_OF_AUDIO_CLIPS -> "Audio clips"
            NavigationCollectionType.LIST_OF_ILLUSTRATIONS -> "Illustrations"
            NavigationCollectionType.LIST_OF_TABLES -> "Tables"
            NavigationCollectionType.LIST_OF_VIDEO_CLIPS -> "Video clips"
        }
    }

    override fun getCount(): Int {
        // One page per navigation item collection.
        return itemCollections.size
    }
}
