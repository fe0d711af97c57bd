package com.evnedor.readercomponent.common

import android.util.Base64

object Constants {
    /**
     * AES key that decrypts each publication's key. It is a secret kept out of the code: it is read
     * as Base64 text from the system property "library.keyEncryptionKey", or else from the
     * environment variable LIBRARY_KEY_ENCRYPTION_KEY.
     */
    val keyEncryptionKey: ByteArray
        get() = readSetting("library.keyEncryptionKey", "LIBRARY_KEY_ENCRYPTION_KEY")

    /**
     * IV used with [keyEncryptionKey]; Base64 text from the system property
     * "library.keyEncryptionIv", or else from the environment variable LIBRARY_KEY_ENCRYPTION_IV.
     */
    val keyEncryptionIv: ByteArray
        get() = readSetting("library.keyEncryptionIv", "LIBRARY_KEY_ENCRYPTION_IV")

    /**
     * Throws when neither the property nor the variable is set, so no publication key can be
     * decrypted without the setting.
     */
    private fun readSetting(property: String, variable: String): ByteArray {
        // The system property wins over the environment variable. Both are read and decoded again
        // on every access, with nothing cached.
        val base64 = System.getProperty(property) ?: System.getenv(variable)
            ?: throw IllegalStateException("Key setting missing: set system property $property or environment variable $variable")
        // Text that is not valid Base64 makes decode throw IllegalArgumentException.
        return Base64.decode(base64, Base64.DEFAULT)
    }
}
