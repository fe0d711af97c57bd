/*
 * Exception with no message or cause; only its type carries meaning.
 */
package com.evnedor.readercomponent.exceptions

class OrderExpiredException : Exception() {
}
