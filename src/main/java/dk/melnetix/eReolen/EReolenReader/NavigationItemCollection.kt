/*
 * Turns a nested navigation tree into a depth-first list with each entry's depth. A parent with
 * child B becomes [parent(0), B(1)], and a null array adds nothing.
 */
package dk.melnetix.eReolen.EReolenReader

import com.evnedor.readercomponent.channel.navigation.NavItem

fun flattenNavItems(
    items: Array<NavItem>?,
    flatList: ArrayList<FlattenedNavItem>,
    level: Int = 0
) {
    items?.forEach { navItem ->
        flatList.add(FlattenedNavItem(navItem.textContent, navItem.prefix, navItem.suffix, navItem.annotationTargetJson, level))
        flattenNavItems(navItem.children, flatList, level + 1)
    }
}
