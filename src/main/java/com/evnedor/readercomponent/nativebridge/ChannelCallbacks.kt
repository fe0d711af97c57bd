package com.evnedor.readercomponent.nativebridge

import org.json.JSONObject

/**
 * Class to hold callbacks waiting for a response. These are associated with request id in NativeBridge.
 */
internal class ChannelCallbacks(val successCb: (JSONObject) -> Unit, val errorCb: (JSONObject) -> Unit)
