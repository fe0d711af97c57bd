/*
 * Enumerates eight navigation collection kinds, such as page lists and landmarks.
 */
package com.evnedor.readercomponent.channel.navigation

enum class NavigationCollectionType {
    TOC,
    PAGE_LIST,
    LANDMARKS,
    CUSTOM,
    LIST_OF_AUDIO_CLIPS,
    LIST_OF_ILLUSTRATIONS,
    LIST_OF_TABLES,
    LIST_OF_VIDEO_CLIPS
}
