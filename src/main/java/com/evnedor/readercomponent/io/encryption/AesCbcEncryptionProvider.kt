/*
 * Decrypts a whole buffer with AES in CBC mode and PKCS7 padding on the Default dispatcher,
 * returning the plaintext in one call.
 */
package com.evnedor.readercomponent.io.encryption

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AesCbcEncryptionProvider {

    /**
     * The key must be 16, 24 or 32 bytes and the iv 16 bytes, or init throws; doFinal throws if
     * the final padding does not verify.
     */
    suspend fun decrypt(data: ByteArray, key: ByteArray, iv: ByteArray) : ByteArray {
        return withContext(Dispatchers.Default) {
            val secKeySpec = SecretKeySpec(key, "AES")
            val ivSpec = IvParameterSpec(iv)
            // Cipher creation and use are serialized on the Cipher class
            synchronized(Cipher::class.java) {
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                cipher.init(Cipher.DECRYPT_MODE, secKeySpec, ivSpec)
                cipher.doFinal(data)
            }
        }
    }
}
