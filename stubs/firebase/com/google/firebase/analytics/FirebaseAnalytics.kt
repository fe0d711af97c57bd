// Stand-in for Firebase Analytics (a Google backend service whose client is not served here):
// keeps the logged events and sends nothing.
package com.google.firebase.analytics

class FirebaseAnalytics {
    /** Every event logged so far, oldest first: its name and parameters. */
    val loggedEvents: MutableList<Pair<String, Map<String, String>>> = mutableListOf()

    /**
     * Takes a string map where Firebase's logEvent takes a Bundle.
     */
    fun logEvent(name: String, params: Map<String, String>) {
        loggedEvents.add(name to params)
    }
}
