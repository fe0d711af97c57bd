/*
 * Serves byte ranges of the file behind a file descriptor, optionally decrypting them, and
 * delivers each range Base64-encoded. Each fetchChunk launches a coroutine on the IO dispatcher
 * that reads from the shared FileChannel at a given position, passes the bytes through the engine
 * when one is set, then reports the result or a fixed error message on the main dispatcher.
 */
package com.evnedor.readercomponent.channel.publicationstreamer

import android.os.ParcelFileDescriptor
import android.util.Base64
import com.evnedor.readercomponent.io.encryption.IEncryptionEngine
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EncryptedFileRandomAccessDataSource(private val parcelFileDescriptor: ParcelFileDescriptor, private val encryptionEngine: IEncryptionEngine? = null): IRandomAccessDataSource, CoroutineScope {
    /**
     * One Job is the parent of every fetch launched from this scope.
     */
    override val coroutineContext: CoroutineContext = Job() + Dispatchers.IO
    private val fileInputStream = FileInputStream(parcelFileDescriptor.fileDescriptor)
    private val fileChannel: FileChannel = fileInputStream.channel

    override val size: Long
        get() {
            return parcelFileDescriptor.statSize
        }

    override fun fetchChunk(startOffset: Long, endOffset: Long, successCb: (String) -> Unit, errorCb: (String) -> Unit) {
        launch {
            try {
                // The end offset is exclusive: start 100 and end 164 give a 64-byte buffer.
                var buffer = ByteBuffer.allocate((endOffset - startOffset).toInt())
                fileChannel.read(buffer, startOffset)

                val nativeByteArray = encryptionEngine?.decryptAsync(buffer.array(), startOffset)

                // With no engine, or a null result from it, the raw bytes are encoded instead.
                val encodedResponse = Base64.encodeToString(nativeByteArray ?: buffer.array(), Base64.NO_WRAP)

                withContext(Dispatchers.Main) {
                    successCb(encodedResponse)
                }
            } catch (err: Exception) {
                withContext(Dispatchers.Main) {
                    errorCb("Failed to read data from dataChannel")
                }
            }
        }
    }
}
