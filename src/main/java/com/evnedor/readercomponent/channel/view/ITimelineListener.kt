package com.evnedor.readercomponent.channel.view

/**
 * Hears the renderer's page timeline: loading while pages are counted, then its length and the
 * current position.
 */
interface ITimelineListener {
    fun onTimelineLoading()
    /**
     * Both values are passed on just as the renderer sent them.
     */
    fun onTimelineChanged(timelineLength: Int, timelineValue: Int)
}
