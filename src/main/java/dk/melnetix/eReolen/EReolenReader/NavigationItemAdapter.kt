/*
 * Shows a flattened table of contents as an indented, clickable list. onBindViewHolder reads the
 * entry at each position, builds its label with formatTitle, indents it by nesting level and
 * attaches a click handler. A click sends a local broadcast that carries the entry's
 * annotation-target JSON. The adapter reads the list it is given but never changes it.
 */
package dk.melnetix.eReolen.EReolenReader

import android.content.Intent
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.uimanager.ThemedReactContext
import dk.melnetix.eReolen.databinding.ItemListNavigationBinding

class NavigationItemAdapter(
    private val context: ThemedReactContext,
    private val navItems: MutableList<FlattenedNavItem>
) : RecyclerView.Adapter<NavigationItemAdapter.ViewHolder>() {
    
    private lateinit var binding: ItemListNavigationBinding

    inner class ViewHolder(val itemBinding: ItemListNavigationBinding) : RecyclerView.ViewHolder(itemBinding.root)
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemListNavigationBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    /**
     * The margin is set on every bind because recycled rows keep the layout params of whatever
     * item they last showed.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val navItem = navItems[position]
        holder.itemBinding.chapterTitle.text = formatTitle(navItem, position)

        // Set indentation based on hierarchy level
        (holder.itemBinding.root.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // The margin is in pixels, so an item at level 2 gets a left margin of 40 px.
            leftMargin = navItem.level * 20 // Adjust multiplier for desired indent
        }

        // Click listener for navigation
        holder.itemBinding.root.setOnClickListener {
            // Only receivers registered with LocalBroadcastManager in this process for this action
            // receive it; the JSON goes under the "chapters" extra.
            val intent = Intent(context, EReolenReaderView::class.java)
            intent.action = "REQUEST_TYPE_ANNOTATION_TARGET"
            intent.putExtra("chapters", navItem.annotationTargetJson)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    override fun getItemCount(): Int = navItems.size

    /**
     * Builds "prefix title suffix" with single spaces, using an empty string for a null prefix or
     * suffix. Items titled "Bookmark" get a fixed label instead, and their suffix is the 1-based
     * row number. So a bookmark at position 2 with no prefix reads " <label> 3".
     */
    private fun formatTitle(navItem: FlattenedNavItem, position: Int): SpannableString {
        val prefix = navItem.prefix ?: ""
        val suffix = if (navItem.title == "Bookmark") {
            position + 1
        } else {
            navItem.suffix ?: ""
        }
        val adaptedTitle = if (navItem.title == "Bookmark") {
            "Bogm\u00e6rke"
        } else {
            navItem.title
        }
        val combinedTitle = "$prefix $adaptedTitle $suffix"
        // Apply a style span over the title part
        val spannableString = SpannableString(combinedTitle)
        // The span starts at the prefix length and runs for the length of the shown title; flags 0
        // adds no inclusive or exclusive behaviour.
        spannableString.setSpan(
            StyleSpan(Typeface.NORMAL),
            prefix.length,
            prefix.length + adaptedTitle.length,
            0
        )
        return spannableString
    }
}
