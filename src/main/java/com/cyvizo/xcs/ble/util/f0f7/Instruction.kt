/*
 * Builds an outgoing byte message as an ordered list of elements, where each builder call appends
 * one element and the bytes getter joins their outputs in call order. Plain variants write values
 * directly through a byte buffer, while the 8to7 variants hand each value to F0F7ByteUtil with a
 * fixed output size. An optional checksum byte is computed over bytes the caller passes in and
 * then appended like any other element. Equality and hashing compare only the serialized bytes, so
 * two instructions built the same way are equal.
 */
package com.cyvizo.xcs.ble.util.f0f7

import java.io.ByteArrayOutputStream
import kotlin.math.pow

/**
 * Children are kept in call order and never removed, so the order of the head, cmdId, addData,
 * checkSum and end calls is the order of the serialized bytes.
 */
open class Instruction : Element {
    private val children = ArrayList<Element>()
    private val byteArrayOutputStream = ByteArrayOutputStream()
    private fun addChild(element: Element) = children.add(element)

    override val size: Int
        get() {
            // Sums each child's declared size instead of measuring its bytes, so this equals
            // bytes.size only while every element's size matches its output; for example head,
            // addData8to7(Short) and a checksum give 1 + 4 + 1 = 6.
            var ret = 0
            children.forEach { ret += it.size }
            return ret
        }

    override val bytes: ByteArray
        get() {
            // The stream is shared by all calls, so it is reset first; toByteArray returns a fresh
            // copy, so an earlier result is not changed by a later call.
            byteArrayOutputStream.reset()
            children.forEach { byteArrayOutputStream.write(it.bytes) }
            return byteArrayOutputStream.toByteArray()
        }

    override fun toString(): String {
        val stringBuilder = StringBuilder()
        // Each child is followed by a space, so the text ends with one, for example "Byte:1
        // Short:2 ".
        children.forEach { stringBuilder.append("${it.toString()} ") }
        return stringBuilder.toString()
    }

    /**
     * head, end, cmdId and addData(Byte) all append the same one-byte element; the name only marks
     * intent, and the position comes from call order alone.
     */
    fun head(value: Byte) = addChild(ByteElement(value))

    fun head(byte: ByteArray) = addChild(ArrayByteElement(byte))

    fun end(value: Byte) = addChild(ByteElement(value))

    fun end(byte: ByteArray) = addChild(ArrayByteElement(byte))

    fun cmdId(value: Byte) = addChild(ByteElement(value))

    fun addData8to7(value: Byte) = addChild(ByteElement8to7(value))

    fun addData(value: Byte) = addChild(ByteElement(value))

    fun addData8to7(value: Long) = addChild(LongElement8to7(value))
    fun addData(value: Long) = addChild(LongElement(value))

    fun addData8to7(value: Float) = addChild(FloatElement8to7(value))

    fun addData(value: Float) = addChild(FloatElement(value))

    fun addData8to7(value: Short) = addChild(ShortElement8to7(value))

    fun addMinShortData8to7(value: Short) = addChild(MinShortElement8to7(value))

    fun addData(value: Short) = addChild(ShortElement(value))

    fun addData8to7(bytes: ByteArray) = addChild(ArrayByteElement8to7(bytes))

    fun addData(bytes: ByteArray) = addChild(ArrayByteElement(bytes))

    protected open fun checkSum(bytes: ByteArray) {
        // The checksum comes from the passed array with the arguments 1 and bytes.size, not from
        // the children, and it is appended where the call happens; calling it before the last data
        // element leaves that element outside the checksum.
        val checkSum: Byte = F0F7ByteUtil.getCheckSum(bytes, 1, bytes.size)
        addChild(ByteElement(checkSum))
    }

    private class ByteElement(var data: Byte) : Element {
        override val bytes: ByteArray
            get() {
                return byteArrayOf(data)
            }

        override fun toString(): String {
            return "Byte:$data"
        }

        override val size: Int
            get() = 1
    }

    private class ByteElement8to7(var data: Byte) : Element {
        override val bytes: ByteArray
            get() {
                return F0F7ByteUtil.convert8to7(2, data)
            }

        override fun toString(): String {
            return "Byte:$data"
        }

        override val size: Int
            get() = 2
    }

    private class ArrayByteElement(val data: ByteArray) : Element {

        override val bytes: ByteArray
            get() {
                // Copies data into a new array, so a caller changing the returned bytes does not
                // alter the stored element.
                return ByteArray(size).also { array ->
                    data.forEachIndexed { index, byte -> array[index] = byte }
                }
            }

        override fun toString(): String {
            val stringBuilder = StringBuilder("ByteArray:")
            data.forEach { stringBuilder.append("$it ") }
            return stringBuilder.toString()
        }

        override val size: Int
            get() = data.size
    }

    private class ArrayByteElement8to7(val data: ByteArray) : Element {

        override val bytes: ByteArray
            get() {
                // Reserves two bytes per input byte, so 3 input bytes give a 6-byte buffer, filled
                // in input order.
                val byteBuffer = data.size.let { createLittleEndianByteBuffer(it * 2) }
                for (b in data) {
                    byteBuffer.put(F0F7ByteUtil.convert8to7(2, b));
                }
                return byteBuffer.array()
            }

        override fun toString(): String {
            val stringBuilder = StringBuilder("ByteArray:")
            data.forEach { stringBuilder.append("$it ") }
            return stringBuilder.toString()
        }

        override val size: Int
            get() = data.size * 2;
    }

    private class ShortElement(val data: Short) : Element {

        override val bytes: ByteArray
            get() {
                val byteBuffer = createLittleEndianByteBuffer(size)
                return byteBuffer.putShort(data).array()
            }

        override val size: Int
            get() = 2

        override fun toString(): String {
            return "Short:$data"
        }
    }

    private class ShortElement8to7(val data: Short) : Element {
        override fun toString(): String {
            return "Short:$data"
        }

        override val size: Int
            get() = 4

        override val bytes: ByteArray
            get() {
                return F0F7ByteUtil.convert8to7(4, data)
            }
    }

    private class MinShortElement8to7(val data: Short) : Element {
        override fun toString(): String {
            return "Short:$data"
        }

        override val size: Int
            get() = 3

        override val bytes: ByteArray
            get() {
                return F0F7ByteUtil.convert8to7(3, data)
            }
    }

    private class FloatElement(val data: Float) : Element {
        override val bytes: ByteArray
            get() {
                val byteBuffer = createLittleEndianByteBuffer(size)
                return byteBuffer.putFloat(data).array()
            }

        override fun toString(): String {
            return "Float:$data"
        }

        override val size: Int
            get() = 4
    }

    private class FloatElement8to7(val data: Float) : Element {
        override val bytes: ByteArray
            get() {
                return F0F7ByteUtil.convert8to7(data)
            }

        override fun toString(): String {
            return "Float:$data"
        }

        override val size: Int
            get() = 5;
    }

    private class LongElement(val data: Long) : Element {

        // Written as a 32-bit value to match the 4-byte size
        override val bytes: ByteArray
            get() {
                val byteBuffer = createLittleEndianByteBuffer(size)
                // toInt keeps only the low 32 bits, so 0x1_0000_0005L is written as 5.
                return byteBuffer.putInt(data.toInt()).array()
            }

        override fun toString(): String {
            return "Long:$data"
        }

        override val size: Int
            get() = 4;
    }

    private class LongElement8to7(val data: Long) : Element {
        override val bytes: ByteArray
            get() {
                // Truncated to Int before encoding, the same as the plain LongElement, so values
                // outside the Int range lose their high bits.
                return F0F7ByteUtil.convert8to7(5, data.toInt())
            }

        override fun toString(): String {
            return "Long:$data"
        }

        override val size: Int
            get() = 5;
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Accepts either another Instruction or a raw ByteArray and compares serialized content;
        // any other type is unequal.
        val otherByte = when (other) {
            is Instruction -> {
                other.bytes
            }
            is ByteArray -> {
                other
            }
            else -> return false
        }

        return bytes.contentEquals(otherByte)
    }

    override fun hashCode(): Int {
        // Recomputed from the current bytes on each call, so appending a child changes the hash;
        // an instance used as a map or set key must not be appended to afterwards.
        return bytes.contentHashCode()
    }


}
