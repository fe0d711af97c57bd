/*
 * Exception type that carries only a message string, nothing more.
 */
package com.evnedor.readercomponent.exceptions

class WebViewException(message: String) : Exception(message) {
}
