package com.cyvizo.xcs.ble.util

object InstructionUtil {

    /**
     * Two lower-case hex digits per byte, no prefix, joined by separator.
     */
    fun toHexString(bytes: ByteArray, separator: String): String {
        return bytes.joinToString(separator) { String.format("%02x", it.toInt() and 0xFF) }
    }
}
