package com.cyvizo.xble.protocol.data

/**
 * The JSON form of an XProtocol message: {"cmd": ..., "msg": ...}.
 */
data class XProtocolPackage(val cmd: Int, val msg: String)
