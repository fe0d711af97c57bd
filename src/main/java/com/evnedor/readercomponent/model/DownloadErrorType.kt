package com.evnedor.readercomponent.model

import android.app.DownloadManager

/**
 * Maps DownloadManager failure reasons onto a type that callers can use without depending on
 * DownloadManager.
 */
enum class DownloadErrorType {
    /**
     * an attempt to resume a download was rejected
     */
    ERROR_CANNOT_RESUME,

    /**
     * no external storage device was found
     */
    ERROR_DEVICE_NOT_FOUND,

    /**
     * the requested destination file already exist
     */
    ERROR_FILE_ALREADY_EXISTS,

    /**
     * a storage issue arise which doesn't fit under any other error code
     */
    ERROR_FILE_ERROR,

    /**
     * An error occurred when receiving or sending an HTTP request or response
     */
    ERROR_HTTP_DATA_ERROR,

    /**
     * there was insufficient storage space
     */
    ERROR_INSUFFICIENT_SPACE,

    /**
     * there were too many redirects
     */
    ERROR_TOO_MANY_REDIRECTS,

    /**
     * an HTTP code was received that download manager can't handle
     */
    ERROR_UNHANDLED_HTTP_CODE,

    /**
     * unknown error
     */
    ERROR_UNKNOWN;

    companion object {
        /**
         * Null and any reason code not listed below map to ERROR_UNKNOWN, so callers always get a
         * non-null value.
         */
        internal fun fromDownloadManagerReason(reason: Int?): DownloadErrorType {
            return when (reason) {
                DownloadManager.ERROR_CANNOT_RESUME -> ERROR_CANNOT_RESUME
                DownloadManager.ERROR_DEVICE_NOT_FOUND -> ERROR_DEVICE_NOT_FOUND
                DownloadManager.ERROR_FILE_ALREADY_EXISTS -> ERROR_FILE_ALREADY_EXISTS
                DownloadManager.ERROR_FILE_ERROR -> ERROR_FILE_ERROR
                DownloadManager.ERROR_HTTP_DATA_ERROR -> ERROR_HTTP_DATA_ERROR
                DownloadManager.ERROR_INSUFFICIENT_SPACE -> ERROR_INSUFFICIENT_SPACE
                DownloadManager.ERROR_TOO_MANY_REDIRECTS -> ERROR_TOO_MANY_REDIRECTS
                DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> ERROR_UNHANDLED_HTTP_CODE
                else -> ERROR_UNKNOWN
            }
        }
    }
}
