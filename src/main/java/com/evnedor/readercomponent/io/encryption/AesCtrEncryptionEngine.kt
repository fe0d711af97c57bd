/*
 * Decrypts AES-CTR data that starts at any byte offset, so a slice of a larger encrypted stream
 * can be decrypted alone. createFromEncryptedKey first unwraps the engine key with
 * AesCbcEncryptionProvider and fixed constants. decryptAsync derives the counter block from the
 * offset, builds the IV from it, and discards the keystream bytes that come before the offset
 * inside that block.
 */
package com.evnedor.readercomponent.io.encryption

import com.evnedor.readercomponent.common.Constants
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AesCtrEncryptionEngine(private val key: ByteArray) : IEncryptionEngine {
    companion object {
        private const val BLOCK_SIZE = 16

        suspend fun createFromEncryptedKey(encryptedKey: ByteArray): AesCtrEncryptionEngine {
            return withContext(Dispatchers.Default) {
                val decryptedKey = AesCbcEncryptionProvider.decrypt(encryptedKey, Constants.keyEncryptionKey, Constants.keyEncryptionIv)
                AesCtrEncryptionEngine(decryptedKey)
            }
        }
    }

    override suspend fun decryptAsync(data: ByteArray, startOffset: Long) : ByteArray {
        return withContext(Dispatchers.Default) {
            val secKeySpec = SecretKeySpec(key, 0, key.size, "AES")
            // For startOffset 37, offsetCorrection is 5 and initCounter is 2 (bytes 32 to 47), so
            // the counter ends in 2 and five keystream bytes are skipped before data.
            val offsetCorrection = (startOffset % BLOCK_SIZE).toInt()
            val initCounter = ((startOffset - offsetCorrection) / BLOCK_SIZE).toInt()
            val iv = createCounter(initCounter)
            val ivSpec = IvParameterSpec(iv)
            // Cipher creation and use are serialized on the Cipher class
            synchronized(Cipher::class.java) {
                val cipher = Cipher.getInstance("AES/CTR/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, secKeySpec, ivSpec)
                // Advance the keystream to the offset inside the first block
                if (offsetCorrection > 0) {
                    val trailingData = ByteArray(offsetCorrection)
                    cipher.update(trailingData, 0, offsetCorrection)
                }
                return@synchronized cipher.doFinal(data)
            }
        }
    }

    /**
     * Writes blockIndex big-endian into 16 bytes, so index 258 gives trailing bytes 1 and 2 with
     * all others zero.
     */
    private fun createCounter(blockIndex: Int): ByteArray {
        val counter = ByteArray(BLOCK_SIZE)
        var blockId = blockIndex
        for (i in BLOCK_SIZE - 1 downTo 0) {
            counter[i] = (blockId % 256).toByte()
            blockId /= 256
        }
        return counter
    }
}
