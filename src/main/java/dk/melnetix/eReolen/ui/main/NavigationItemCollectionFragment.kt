/*
 * Shows the entries of one navigation item collection as a single indented list and hands the
 * chosen entry's annotation target back to the hosting activity. newInstance stores the collection
 * in the fragment arguments, onCreate reads it back, and onCreateView flattens the item tree into
 * FlattenedNavItem rows for the adapter. Tapping a row sets the activity result to OK with that
 * row's target JSON and finishes the activity.
 */
package dk.melnetix.eReolen.ui.main

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.evnedor.readercomponent.channel.navigation.NavItem
import com.evnedor.readercomponent.channel.navigation.NavItemCollection

import dk.melnetix.eReolen.EReolenReader.EReolenReaderView
import dk.melnetix.eReolen.databinding.ContentNavigationBinding
import dk.melnetix.eReolen.databinding.ItemListNavigationBinding

/**
 * A fragment listing the items of one navigation item collection.
 */
class NavigationItemCollectionFragment : Fragment() {

    /**
     * Filled in onCreate from the arguments and read in onCreateView, so the fragment must be
     * built through newInstance.
     */
    private lateinit var navItemCollection: NavItemCollection

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing collection entry stop creation with an exception instead
        // of leaving the field unset.
        navItemCollection = arguments?.getParcelable(ARG_NAV_ITEM_COLLECTION) ?: throw Exception("NavItemCollection null")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding : ContentNavigationBinding = ContentNavigationBinding.inflate(inflater, container, false)

        // Rows come out in pre-order, with each parent before its children, so a chapter with two
        // subsections gives three rows at levels 0, 1 and 1.
        val navItems = mutableListOf<FlattenedNavItem>()
        flattenNavItems(navItemCollection.items, navItems)
        binding.navigationItemsRecycler.adapter = NavigationItemAdapter(this, navItems)

        return binding.root
    }

    /**
     * Walks the tree recursively and appends to the shared flatList, raising level by one per
     * depth; a null array adds nothing.
     */
    private fun flattenNavItems(items: Array<NavItem>?, flatList: MutableList<FlattenedNavItem>, level: Int = 0) {
        items?.forEach { item ->
            item.let {
                val flattenedItem = FlattenedNavItem(
                    it.textContent,
                    it.prefix,
                    it.suffix,
                    it.annotationTargetJson,
                    level
                )
                flatList.add(flattenedItem)

                // Recursing into an empty children array is harmless, since forEach then adds no
                // rows.
                if (item.children != null) {
                    flattenNavItems(item.children, flatList, level + 1)
                }
            }
        }
    }

    /**
     * One list row; level is the nesting depth, with top-level items at 0.
     */
    data class FlattenedNavItem(
        val title         : String,
        val prefix        : String?,
        val suffix        : String?,
        val annotationTargetJson: String,
        val level         : Int
    )
    /**
     * The fragment is kept only to reach its activity when a row is tapped.
     */
    class NavigationItemAdapter(private val fragment: Fragment, private val navItems: List<FlattenedNavItem>) :
    RecyclerView.Adapter<NavigationItemAdapter.ViewHolder>() {

        inner class ViewHolder(val itemBinding: ItemListNavigationBinding)
            : RecyclerView.ViewHolder(itemBinding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(ItemListNavigationBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = navItems[position]

            val formattedTitle = formatTitle(item)
            holder.itemBinding.chapterTitle.text = formattedTitle

            // Apply indentation based on nesting level
            val layoutParams = holder.itemBinding.root.layoutParams as ViewGroup.MarginLayoutParams
            // Each level adds a 20-pixel left margin, so a level-2 row sits 40 pixels in; it is
            // set on every bind so recycled views lose the margin of their previous row.
            layoutParams.leftMargin = item.level * 20 // Indentation per level

            holder.itemBinding.root.setOnClickListener {
                // Finish the activity and return the annotation target
                val resultIntent = Intent()
                resultIntent.putExtra(EReolenReaderView.REQUEST_TYPE_ANNOTATION_TARGET, item.annotationTargetJson)
                // If the fragment is no longer attached, activity is null and the tap does
                // nothing.
                fragment.activity?.setResult(Activity.RESULT_OK, resultIntent)
                fragment.activity?.finish()
            }
        }

        override fun getItemCount(): Int = navItems.size

        /**
         * Only the title part is bold: with prefix "1. " and title "Intro", the span runs from
         * index 3 to 8, and a missing prefix or suffix counts as empty.
         */
        private fun formatTitle(item: FlattenedNavItem): SpannableString {
            val prefix = item.prefix ?: ""
            val title = item.title
            val suffix = item.suffix ?: ""

            val spannableString = SpannableString(prefix + title + suffix)
            // Set only the text content to bold
            spannableString.setSpan(StyleSpan(Typeface.BOLD), prefix.length, prefix.length + title.length, 0)
            return spannableString
        }
    }
    companion object {
        /**
         * The fragment argument holding the navigation item collection.
         */
        private const val ARG_NAV_ITEM_COLLECTION = "nav_item_collection"

        /**
         * Returns a new instance of this fragment for the given
         * navigation item collection.
         */
        @JvmStatic
        fun newInstance(navItemCollection: NavItemCollection): NavigationItemCollectionFragment {
            val fragment = NavigationItemCollectionFragment()
            val bundle = Bundle().apply {
                putParcelable(ARG_NAV_ITEM_COLLECTION, navItemCollection)
            }
            // Passing the collection through arguments lets the fragment get it back when the
            // system recreates it.
            fragment.arguments = bundle
            return fragment
        }
    }
}
