/*
 * Bundles one book's id, display text, order type and Publication; toString prints only title, id
 * and file URI.
 */
package dk.melnetix.eReolen.EReolenReader

import com.evnedor.readercomponent.model.Publication

data class EReolenItem(val id: String, val title: String, val author: String, val details: String = "", val orderType: OrderType, val publication: Publication) {
    override fun toString(): String {
        return "title: $title id: $id fileUri:${publication.fileUri}"
    }
}
