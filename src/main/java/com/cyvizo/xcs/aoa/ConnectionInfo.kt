/*
 * Bundles a WebSocket with its channel type, client id and query parameters.
 */
package com.cyvizo.xcs.aoa

import org.java_websocket.WebSocket

data class ConnectionInfo(
    val webSocket: WebSocket,
    val channelType: ChannelType,
    val clientId: String,
    val queryParams: Map<String, String>
)
