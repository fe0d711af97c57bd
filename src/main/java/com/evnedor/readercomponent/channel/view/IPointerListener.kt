package com.evnedor.readercomponent.channel.view

/**
 * Hears taps on the rendered page. readerProcessed is true when the renderer already handled the
 * tap itself (a link or a marking); x and y are in the view's coordinates.
 */
interface IPointerListener {
    /**
     * With viewWidth 1000, a tap at x 950 lies 95% of the way across.
     */
    fun onClick(readerProcessed: Boolean, x: Int, y: Int, viewWidth: Int, viewHeight: Int)
}
