/*
 * Resolves a Publication to a PublicationEntity, preferring the locally stored row and otherwise
 * fetching and decoding the JSON at its metadataUri, tagged with the publication's environment.
 * The whole lookup runs on the IO dispatcher, and a fetched entity is returned without being
 * stored here.
 */
package com.evnedor.readercomponent.services

import android.content.Context
import com.evnedor.readercomponent.io.http.Http
import com.evnedor.readercomponent.model.Publication
import com.evnedor.readercomponent.model.api.PublicationApiDto
import com.evnedor.readercomponent.persistence.db.PublicationDatabase
import com.evnedor.readercomponent.persistence.entity.PublicationEntity
import com.evnedor.readercomponent.serialization.jsonSerializer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object PublicationService {
    internal suspend fun getPublication(context: Context, publication: Publication): PublicationEntity {
        return withContext(Dispatchers.IO) {
            // Try to get the publication from the local database
            val dao = PublicationDatabase.getInstance(context)
                    .publicationDao()
            // Ids are lowercased before the lookup, as the expiry check also does; a null result
            // falls through to the network fetch.
            dao.getById(publication.id.lowercase())
            // When not found retrieve the publication from the metadataUri
            ?: PublicationEntity.fromMetadataResponse(
                    getOnlinePublication(publication.metadataUri),
                    publication.environment)
        }
    }

    private suspend fun getOnlinePublication(metadataUri: String): PublicationApiDto {
        // The response bytes are read as UTF-8 before parsing, and any exception from the request
        // or the decoding propagates to the caller of getPublication.
        return jsonSerializer.decodeFromString<PublicationApiDto>(Http.getAsync(metadataUri).toString(Charsets.UTF_8))
    }
}
