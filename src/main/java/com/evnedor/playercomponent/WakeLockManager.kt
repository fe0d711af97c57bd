/*
 * Keeps the CPU awake with a partial wake lock and wifi in high-performance mode while
 * handleLock(true) is in force; handleLock(false) drops both.
 */
package com.evnedor.playercomponent

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager

/**
 * Holds a wifi lock and a partial wake lock exactly while [handleLock] is told to.
 */
class WakeLockManager(context: Context, wifiLockTag: String, wakeLockTag: String) {
    /**
     * Without reference counting, several handleLock(true) calls in a row still need only one
     * handleLock(false) to release each lock.
     */
    @SuppressLint("WifiManagerLeak")
    private val wifiLock = (context.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, wifiLockTag)
        .apply { setReferenceCounted(false) }
    private val wakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag)
        .apply { setReferenceCounted(false) }

    /**
     * Acquired without a timeout, both locks stay held until the next handleLock(false).
     */
    @SuppressLint("WakelockTimeout")
    fun handleLock(lock: Boolean) {
        if (lock) {
            wifiLock.acquire()
            wakeLock.acquire()
        } else {
            wifiLock.release()
            wakeLock.release()
        }
    }
}
