package com.cyvizo.xble.protocol.data

/**
 * One framed packet of an XProtocol message, with the command it belongs to.
 */
class DataPackage(val cmd: Int, val bytes: ByteArray)
