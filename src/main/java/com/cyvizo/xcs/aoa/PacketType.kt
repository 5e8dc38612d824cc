/*
 * Pairs each packet type with a one-byte code; fromByte maps any unmatched byte to UNKNOWN.
 */
package com.cyvizo.xcs.aoa

internal enum class PacketType(val value: Byte) {
    INSTRUCTION(0x04),
    /**
     * 0x84 is outside the Byte range as an Int literal, hence toByte.
     */
    INSTRUCTION_RESPONSE(0x84.toByte()),
    FILE_STREAM(0x21),
    FILE_STREAM_RESPONSE(0xA1.toByte()),
    UNKNOWN(0x00);

    companion object {
        fun fromByte(b: Byte): PacketType {
            return entries.find { it.value == b } ?: UNKNOWN
        }
    }
}
