/*
 * Contract for decrypting bytes given their offset in the encrypted stream.
 */
package com.evnedor.readercomponent.io.encryption

interface IEncryptionEngine {
    abstract suspend fun decryptAsync(data: ByteArray, startOffset: Long) : ByteArray
}
