/*
 * Maps a fragment selector URI string to its FragmentSpecificationType by exact, case-sensitive
 * match. The strings equal the types' readerValue, but unlike fromReaderValue an unknown name
 * throws instead of returning null.
 */
package com.evnedor.readercomponent.model

object FragmentSelectorTypeMapper {
    @Throws(Exception::class)
    fun map(name: String): FragmentSpecificationType {
        return when (name) {
            "http://www.idpf.org/epub/linking/cfi/epub-cfi.html" -> FragmentSpecificationType.EPUB3
            "http://www.w3.org/TR/media-frags/" -> FragmentSpecificationType.MEDIA
            "http://tools.ietf.org/rfc/rfc5147" -> FragmentSpecificationType.PLAIN_TEXT
            "http://tools.ietf.org/rfc/rfc3023" -> FragmentSpecificationType.XML
            "http://tools.ietf.org/rfc/rfc3778" -> FragmentSpecificationType.PDF
            "http://tools.ietf.org/rfc/rfc7111" -> FragmentSpecificationType.CSV
            "http://tools.ietf.org/rfc/rfc3870" -> FragmentSpecificationType.RDF_XML
            "http://www.w3.org/TR/SVG/" -> FragmentSpecificationType.SVG
            "http://tools.ietf.org/rfc/rfc3236" -> FragmentSpecificationType.HTML
            else -> throw Exception("Unknown FragmentSelector '$name'")
        }
    }
}
