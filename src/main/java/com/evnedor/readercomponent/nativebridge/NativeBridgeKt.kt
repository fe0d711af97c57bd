@file:JvmName("NativeBridgeKt")

package com.evnedor.readercomponent.nativebridge

/**
 * Name of the object the page uses to call handleMessage.
 */
const val JAVASCRIPT_INTERFACE_NAME = "__colibrioAndroid"
const val ENVELOPE_TYPE_REQUEST = "REQUEST"
const val ENVELOPE_TYPE_NOTIFICATION = "NOTIFICATION"
const val ENVELOPE_TYPE_RESPONSE_SUCCESS = "RESPONSE_SUCCESS"
const val ENVELOPE_TYPE_RESPONSE_ERROR = "RESPONSE_ERROR"
/**
 * Sent by the page once it can accept messages. Outgoing envelopes are held until it arrives.
 */
const val ENVELOPE_TYPE_BRIDGE_READY = "BRIDGE_READY"
