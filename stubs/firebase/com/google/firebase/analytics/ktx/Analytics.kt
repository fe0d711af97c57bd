// Stand-in for Firebase Analytics' Kotlin extensions (a Google backend service whose client is not
// served here).
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

private val instance = FirebaseAnalytics()

/** The app's one analytics instance. */
val Firebase.analytics: FirebaseAnalytics
    get() = instance

/** Collects an event's parameters. */
class ParametersBuilder {
    val params: MutableMap<String, String> = mutableMapOf()

    /**
     * Strings only here; Firebase's builder also takes Long, Double and Bundle values.
     */
    fun param(key: String, value: String) {
        params[key] = value
    }
}

/** Logs the event name with the parameters that block sets. */
inline fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) {
    logEvent(name, ParametersBuilder().apply(block).params)
}
