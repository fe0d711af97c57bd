/*
 * Finds a remote resource's size and media type. A HEAD call gives the length, then only the first
 * bytes are fetched, optionally decrypted from offset zero, and checked for a known format.
 */
package com.evnedor.readercomponent.io.http

import com.evnedor.readercomponent.io.encryption.IEncryptionEngine
import kotlin.math.min

object HttpHeaderReader {

        suspend fun fromUrlAsync(url: String, encryptionEngine: IEncryptionEngine? = null) : ResourceMetadata {
            val headResponse = Http.headAsync(url)
            // With a 1000-byte resource this requests bytes 0-60, which is 61 bytes.
            var data = Http.getAsync(url, 0, min(headResponse.contentLength, MediaTypeDetector.minLength))

            if (encryptionEngine != null){
                // A null result keeps the raw bytes.
                data = encryptionEngine.decryptAsync(data, 0) ?: data
            }
            val mediaType = MediaTypeDetector(data).mediaType
           return ResourceMetadata(headResponse.contentLength, mediaType)
        }


}
