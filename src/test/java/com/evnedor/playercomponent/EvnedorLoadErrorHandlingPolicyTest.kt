/*
 * Checks the player's load error policy against HTTP failures built as ExoPlayer's
 * InvalidResponseCodeException: how long a track is excluded after a given error count, and how
 * long a retry waits.
 */
package com.evnedor.playercomponent

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EvnedorLoadErrorHandlingPolicyTest {
    private val policy = EvnedorLoadErrorHandlingPolicy()
    private val dataSpec = DataSpec(Uri.parse("https://audio.api.streaming.example/v1/stream/hls/1/0.mp3"))
    /**
     * One location and two tracks, none excluded, so excluding a track is possible; the !! below
     * asserts that the policy chose a selection.
     */
    private val trackFallback = LoadErrorHandlingPolicy.FallbackOptions(1, 0, 2, 0)

    private fun error(exception: IOException, errorCount: Int) =
        LoadErrorHandlingPolicy.LoadErrorInfo(LoadEventInfo(1, dataSpec, 0), MediaLoadData(C.DATA_TYPE_MEDIA), exception, errorCount)

    private fun http(code: Int) = HttpDataSource.InvalidResponseCodeException(code, null, null, mapOf(), dataSpec, ByteArray(0))

    @Test
    fun serverErrorsExcludeTheTrackBrieflyAndHttpErrorsAreRetriedWithGrowingDelays() {
        // A 500 excludes the track for 0, 3 s, 6 s ... at most 10 s; other codes get the default.
        assertEquals(listOf(0L, 3000L, 6000L, 10_000L), listOf(1, 2, 3, 9).map {
            policy.getFallbackSelectionFor(trackFallback, error(http(500), it))!!.exclusionDurationMs
        })
        // 404 is not a server error, so it gets 60000 ms, ExoPlayer's default track exclusion.
        assertEquals(60_000L, policy.getFallbackSelectionFor(trackFallback, error(http(404), 1))!!.exclusionDurationMs)

        // The expected delays fit (errorCount − 1) × 3000 ms with a 10000 ms ceiling: count 4
        // gives 9000, and count 5 would give 12000 and is held at 10000. The exclusions above
        // follow the same steps, where count 9 gives 24000, capped.
        assertEquals(listOf(0L, 3000L, 9000L, 10_000L), listOf(1, 2, 4, 5).map { policy.getRetryDelayMsFor(error(http(503), it)) })
    }
}
