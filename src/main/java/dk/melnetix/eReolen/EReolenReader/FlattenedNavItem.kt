/*
 * Flat navigation entry: title, optional prefix and suffix, annotation target JSON, level.
 */
package dk.melnetix.eReolen.EReolenReader

data class FlattenedNavItem(val title: String, val prefix: String?, val suffix: String?, val annotationTargetJson: String, val level: Int)
