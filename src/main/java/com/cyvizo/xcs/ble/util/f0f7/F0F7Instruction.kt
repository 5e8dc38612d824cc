/*
 * build writes HEAD, runs the caller's block to add data, passes the bytes gathered so far to
 * checkSum, then writes END, so END stays out of the checksum.
 */
package com.cyvizo.xcs.ble.util.f0f7

/**
 * A frame F0, data, checksum, F7.
 */
class F0F7Instruction : Instruction() {

    /**
     * Keeps only the low 8 bits, so 0x1F0 becomes 0xF0.
     */
    fun addData(value: Int) = addData(value.toByte())

    fun addData8to7(value: Int) = addData8to7(value.toLong())

    companion object {
        const val HEAD: Byte = 0xF0.toByte()
        const val END: Byte = 0xF7.toByte()

        fun build(block: F0F7Instruction.() -> Unit): Instruction {
            return F0F7Instruction().apply {
                head(HEAD)
                block()
                checkSum(bytes)
                end(END)
            }
        }
    }
}
