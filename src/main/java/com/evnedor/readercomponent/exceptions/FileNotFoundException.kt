/*
 * Message-only exception; it extends Exception directly, not an IO exception type.
 */
package com.evnedor.readercomponent.exceptions

class FileNotFoundException(message: String) : Exception(message) {
}
