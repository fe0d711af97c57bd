/*
 * Thrown by NativeBridge when a send happens off the main thread.
 */
package com.evnedor.readercomponent.nativebridge

class WrongThreadException(msg: String) : Exception(msg)
