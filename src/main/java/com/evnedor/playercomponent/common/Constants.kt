/*
 * Shared constants: a log tag, a sync interval, and API and error-reporting endpoints for each
 * environment.
 */
package com.evnedor.playercomponent.common

object Constants {
    const val TAG = "StreamPlayer"
    /**
     * In milliseconds: 60 * 1000 = 60000, one minute.
     */
    const val SYNCHRONIZATION_INTERVAL = 60 * 1000L

    const val API_ENDPOINT_LIVE = "https://audio-api.example"
    const val API_ENDPOINT_QA = "https://audio-api.qa.example"

    const val ERROR_API_ENDPOINT_LIVE = "https://player-errors.example"
    const val ERROR_API_ENDPOINT_QA = "https://player-errors.qa.example"
}
