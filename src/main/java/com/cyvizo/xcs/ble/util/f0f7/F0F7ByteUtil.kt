package com.cyvizo.xcs.ble.util.f0f7

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun createLittleEndianByteBuffer(size: Int): ByteBuffer =
    ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

/**
 * F0 ... F7 frames carry only 7-bit data bytes: a value is split into 7-bit groups, lowest first.
 */
object F0F7ByteUtil {

    fun convert8to7(length: Int, value: Byte): ByteArray = split7(length, value.toLong() and 0xFF)

    fun convert8to7(length: Int, value: Short): ByteArray = split7(length, value.toLong() and 0xFFFF)

    fun convert8to7(length: Int, value: Int): ByteArray = split7(length, value.toLong() and 0xFFFFFFFFL)

    fun convert8to7(value: Float): ByteArray = convert8to7(5, java.lang.Float.floatToRawIntBits(value))

    private fun split7(length: Int, value: Long): ByteArray =
        ByteArray(length) { ((value ushr (7 * it)) and 0x7F).toByte() }

    /**
     * Sum of bytes[start until end], kept to 7 bits.
     */
    fun getCheckSum(bytes: ByteArray, start: Int, end: Int): Byte {
        var sum = 0
        for (i in start until end) {
            sum += bytes[i].toInt() and 0xFF
        }
        return (sum and 0x7F).toByte()
    }
}
