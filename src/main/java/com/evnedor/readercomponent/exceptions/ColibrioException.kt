/*
 * Exception type that carries only a message, with no extra fields.
 */
package com.evnedor.readercomponent.exceptions

class ColibrioException(message: String) : Exception(message) {
}
