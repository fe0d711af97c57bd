package com.evnedor.readercomponent.io.http

import com.evnedor.readercomponent.model.MediaType
import java.io.FileDescriptor
import java.io.FileInputStream

class MediaTypeDetector(private val data: ByteArray){
    val mediaType: MediaType
        get() {
            if (check(byteArrayOf(0x50, 0x4b, 0x03, 0x04)) && // PK common Zip local file
                check(byteArrayOf(0x6d, 0x69, 0x6d, 0x65, 0x74, 0x79, 0x70, 0x65, 0x61, 0x70, 0x70), 30) // "mimetypeapp": ePub mimetype entry
                                ){
                return MediaType.EPUB
                 }
            if (check(byteArrayOf(0x25, 0x50, 0x44, 0x46, 0x2d))) { // %PDF- pdf header
                return MediaType.PDF;
                }
            return MediaType.UNKNOWN;
        }

    private fun check(bytes:ByteArray, offset: Int = 0) : Boolean {
        if (data.size < offset + bytes.size) return false
        for (i in bytes.indices){
            if (data[i+offset] != bytes[i]){
                return false
            }
        }
        return true
    }

    companion object {
        const val minLength = 60L

        fun fromFileDescriptor(fileDescriptor: FileDescriptor): MediaTypeDetector {
            val data = ByteArray(minLength.toInt())
            // Not closed: the descriptor stays open for the data source that reads the file next
            // (closing a stream made from a descriptor closes the descriptor on the JVM).
            FileInputStream(fileDescriptor).read(data, 0, minLength.toInt())
            return MediaTypeDetector(data)
        }
    }
}
