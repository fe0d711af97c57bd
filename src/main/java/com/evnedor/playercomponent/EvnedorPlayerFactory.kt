/*
 * Builds EvnedorPlayer instances through three overloads that fill in defaults and delegate down
 * to a single constructor call. The two short overloads create a fresh renderers factory, track
 * selector, load control and analytics collector on every call, but share one bandwidth meter held
 * by this object. The looper is the calling thread's own, or the main looper when that thread has
 * none.
 */
package com.evnedor.playercomponent

import android.content.Context
import android.os.Looper
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.util.Util

object EvnedorPlayerFactory {

    /**
     * Created on the first request and reused afterwards, so only the first caller's context is
     * used to build it.
     */
    private var singletonBandwidthMeter: BandwidthMeter? = null

    private fun getDefaultBandwidthMeter(context: Context): BandwidthMeter {
        if (singletonBandwidthMeter == null) {
            singletonBandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
        }
        return singletonBandwidthMeter!!
    }

    /**
     * Sets the rewind and fast-forward increments to 30000 ms each.
     */
    fun newInstance(context: Context): EvnedorPlayer {
        return newInstance(
                context,
                30000L,
                30000L,
                DefaultRenderersFactory(context),
                DefaultTrackSelector(context),
                DefaultLoadControl(),
                getDefaultBandwidthMeter(context),
                DefaultAnalyticsCollector(Clock.DEFAULT),
                Util.getCurrentOrMainLooper()
        )
    }

    /**
     * Uses the same defaults as the one-argument overload, except for the caller's rewind and
     * fast-forward increments.
     */
    fun newInstance(
            context: Context,
            rewindIncrementMs: Long,
            fastForwardIncrementMs: Long
    ): EvnedorPlayer {
        return newInstance(
                context,
                rewindIncrementMs,
                fastForwardIncrementMs,
                DefaultRenderersFactory(context),
                DefaultTrackSelector(context),
                DefaultLoadControl(),
                getDefaultBandwidthMeter(context),
                DefaultAnalyticsCollector(Clock.DEFAULT),
                Util.getCurrentOrMainLooper()
        )
    }

    /**
     * Hands every dependency to EvnedorPlayer unchanged; callers wanting their own bandwidth meter
     * or looper use this overload.
     */
    fun newInstance(
            context: Context,
            rewindIncrementMs: Long,
            fastForwardIncrementMs: Long,
            renderersFactory: RenderersFactory,
            trackSelector: TrackSelector,
            loadControl: LoadControl,
            bandwidthMeter: BandwidthMeter,
            analyticsCollector: AnalyticsCollector,
            looper: Looper
    ): EvnedorPlayer {
        // Arguments are passed in their declared order; swapping the two Long increments would
        // still compile.
        return EvnedorPlayer(
                context,
                rewindIncrementMs,
                fastForwardIncrementMs,
                renderersFactory,
                trackSelector,
                loadControl,
                bandwidthMeter,
                analyticsCollector,
                looper
        )
    }


}
