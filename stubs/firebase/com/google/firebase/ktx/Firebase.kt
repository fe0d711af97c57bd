// Stand-in for Firebase's Kotlin entry point (Firebase is a Google backend service whose client
// is not served here).
package com.google.firebase.ktx

/** The receiver of the Firebase service extensions, such as `Firebase.analytics`. */
object Firebase
