/*
 * Exception with no message or cause, so only its type carries meaning.
 */
package com.evnedor.readercomponent.exceptions

class InvalidFileException : Exception() {
}
