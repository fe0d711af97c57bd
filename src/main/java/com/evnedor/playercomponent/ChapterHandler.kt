/*
 * Reports the audio chapter that contains the player's position through onChapterChanged, passing
 * along the full chapter list sorted by start. Player events run updateProgress, which looks up
 * the chapter and, while playback is ready and playing, re-posts itself on a main-thread handler
 * just after the next whole media second. destroy detaches the listener and cancels any pending
 * update.
 */
package com.evnedor.playercomponent

import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.util.Util
import com.evnedor.playercomponent.model.AudioChapter
import com.evnedor.playercomponent.model.AudioMetadata
import kotlin.math.floor
import kotlin.math.min

class ChapterHandler(private val player: EvnedorPlayer,
                     metadata: AudioMetadata,
                     private val onChapterChanged: (chapter: AudioChapter?, allChapters: List<AudioChapter>) -> Unit)  {

    /**
     * Last chapter reported; the callback fires only when a lookup returns a different chapter,
     * including a change to or from null.
     */
    private var currentChapter: AudioChapter? = null
    private var sortedChapters: List<AudioChapter>

    private var lastFoundChapter: AudioChapter? = null

    private val playerEventListener: PlayerEventListener = PlayerEventListener()
    private val handler = Handler(Looper.getMainLooper())

    private val MAX_UPDATE_INTERVAL_MS: Long = 1_000
    private val MIN_UPDATE_INTERVAL_MS: Long = 1

    internal fun destroy() {
        player.removeListener(playerEventListener)
        handler.removeCallbacks(updateProgressAction)
    }

    private fun checkChapterUpdate(position: Long) {
        val chapter = getChapterAt(position)

        if (currentChapter != chapter) {
            currentChapter = chapter
            onChapterChanged(chapter, sortedChapters)
        }
    }

    /**
     * Starts at -1, so the first lookup at a non-negative position scans the list instead of
     * returning the cached chapter.
     */
    private var lastChapterCheckPosition: Int = -1

    internal fun getChapterAt(positionMs: Long): AudioChapter? {
        if (sortedChapters.isEmpty()) return null

        val positionSec = floor(positionMs/1_000.0).toInt()

        if (lastChapterCheckPosition == positionSec) {
            // Avoid check for every 1ms...
            return lastFoundChapter
        } else {
            lastChapterCheckPosition = positionSec
        }

        var chapterFound: AudioChapter? = null

        // The linear scan keeps the last chapter whose start, compared in whole seconds, is at or
        // before the position. With starts 0, 2 and 5 and a position of 2500 ms, positionSec is 2
        // and the chapter starting at 2 is returned; a position before the first start gives null.
        for (chapter in sortedChapters) {
            if (chapter.position > positionSec) {
                break
            } else {
                chapterFound = chapter
            }
        }

        lastFoundChapter = chapterFound
        return chapterFound
    }

    private val updateProgressAction = Runnable { updateProgress() }

    init {
        sortedChapters = metadata.chapters.sortedBy { it.position }

        if (sortedChapters.isNotEmpty()) {
            player.addListener(playerEventListener)
        }
    }

    private fun updateProgress() {
        val position = player.contentPosition
        checkChapterUpdate(position)
        // Clears any queued run so that repeated listener calls do not stack up scheduled updates.
        handler.removeCallbacks(updateProgressAction)

        val playbackState = player.playbackState

        // When playback is not ready or not set to play, nothing is posted, so polling stops until
        // the next listener event.
        if (playbackState == Player.STATE_READY) {
            if (player.playWhenReady) {
                val mediaTimeDelayMs = 1_000

                var delayMs: Long
                // At position 2300 ms this is 700 ms; at speed 2.0 the delay becomes 350, stays
                // within the 1 to 1000 range, and is posted as 360 ms.
                val mediaTimeUntilNextFullSecondMs = mediaTimeDelayMs - position % mediaTimeDelayMs
                delayMs = min(MAX_UPDATE_INTERVAL_MS, mediaTimeUntilNextFullSecondMs)


                val playbackSpeed = player.playbackParameters.speed
                // A non-positive speed falls back to the one-second interval instead of dividing
                // by it.
                if (playbackSpeed > 0) {
                    delayMs = (delayMs / playbackSpeed).toLong()
                } else {
                    delayMs = MAX_UPDATE_INTERVAL_MS
                }
                delayMs = Util.constrainValue(delayMs, MIN_UPDATE_INTERVAL_MS, MAX_UPDATE_INTERVAL_MS)

                // Schedule an update
                handler.postDelayed(updateProgressAction, (delayMs + 10))
            }
        }
    }


    private inner class PlayerEventListener : EvnedorPlayer.EventListener {

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            updateProgress()
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            updateProgress()
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            updateProgress()
        }

    }
}
