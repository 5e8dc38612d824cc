package com.cyvizo.xcs.aoa

/**
 * Two uppercase hex digits per byte, space separated: bytes 0x0A, -1 give "0A FF".
 */
private fun ByteArray.toHexString(): String {
    return joinToString(" ") { "%02X".format(it) }
}
