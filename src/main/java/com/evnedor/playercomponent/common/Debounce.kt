/*
 * Drops actions that arrive within debounceTimeMs of the last one that ran.
 */
package com.evnedor.playercomponent.common

import android.os.SystemClock

class Debounce(val debounceTimeMs: Long) {

    private var lastTime = 0L

    operator fun invoke(action: () -> Unit) {
        val now = SystemClock.elapsedRealtime()
        // Skipped calls leave lastTime unchanged.
        if (now - lastTime < debounceTimeMs) return
        lastTime = now
        action()
    }
}
