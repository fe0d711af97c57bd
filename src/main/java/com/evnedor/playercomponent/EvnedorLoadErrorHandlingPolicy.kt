/*
 * Load error policy that allows at least 10 retries, excludes the failing track after an HTTP 500
 * response, and spaces HTTP retries with a delay that grows by 3 seconds per prior error.
 */
package com.evnedor.playercomponent

import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy

class EvnedorLoadErrorHandlingPolicy : DefaultLoadErrorHandlingPolicy(10) {

    override fun getFallbackSelectionFor(
        fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
        loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo
    ): LoadErrorHandlingPolicy.FallbackSelection? {
        val exception = loadErrorInfo.exception

        if (exception is HttpDataSource.InvalidResponseCodeException && exception.responseCode == 500) {
            // Exclusion lasts 0 ms on the first error and 3000 ms on the second, and is held at
            // the 10000 ms cap from the fifth error on, where the formula would give 12000.
            val fallbackExclusionDurationMs = Math.min((loadErrorInfo.errorCount - 1) * 3000, 10000)
            return LoadErrorHandlingPolicy.FallbackSelection(LoadErrorHandlingPolicy.FALLBACK_TYPE_TRACK, fallbackExclusionDurationMs.toLong())
        }
        return super.getFallbackSelectionFor(fallbackOptions, loadErrorInfo)
    }

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        // HTTP errors are retried with a growing delay capped at 10 seconds
        return if (loadErrorInfo.exception is HttpDataSource.HttpDataSourceException) {
            Math.min((loadErrorInfo.errorCount - 1) * 3000, 10000).toLong()
        } else {
            super.getRetryDelayMsFor(loadErrorInfo)
        }
    }
}
