package com.evnedor.readercomponent.serialization

import kotlinx.serialization.json.Json

/**
 * The Json the channels and the publication service decode and encode with. Unknown keys in the
 * renderer's and the API's messages are skipped, and lenient parsing reads unquoted values such as
 * a numeric mediaType.
 */
val jsonSerializer = Json {
    // Without this, a key added by the renderer or the API makes decoding throw.
    ignoreUnknownKeys = true
    isLenient = true
}
