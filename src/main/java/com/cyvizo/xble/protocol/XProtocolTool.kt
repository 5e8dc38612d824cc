/*
 * Frames outgoing command payloads into small checksummed packets and reassembles incoming packets
 * into a (cmd, text) callback. A send produces one start packet, data packets of at most 13
 * payload bytes, and one end packet, all tagged with the same sequence byte taken from the shared
 * mSequence counter. On receive, packets are grouped in buffers under the key "cmd:index". A start
 * packet opens the buffer, data packets append to it, and the end packet passes the UTF-8 decoded
 * text to the callback and drops the buffer. Callers use the single shared instance.
 */
package com.cyvizo.xble.protocol

import com.cyvizo.xble.protocol.data.DataPackage
import kotlin.LazyThreadSafetyMode
import kotlin.math.min

/**
 * 每个数据包的格式为
 * 0xA5 0x5A  index  length(2字节)  cmd  包类型/数据  校验
 */
class XProtocolTool private constructor() {
    private var mSequence = 0

    /**
     * Open reassembly buffers keyed by command and sequence byte; data arriving before its start
     * packet is ignored.
     */
    private var buffers: MutableMap<String, ByteArray> = mutableMapOf()

    private var onReceive: ((Int, String) -> Unit)? = null

    fun setOnReceiveCallback(receiver: (Int, String) -> Unit) {
        onReceive = receiver
    }

    // 解码校验
    private fun verifyCode(data: ByteArray): Int {
        var code = 0
        // XOR of every byte except the last, which is the checksum slot itself; the result is
        // masked to 0..255.
        for (i in 0 until data.size - 1) {
            code = code xor data[i].toInt()
        }
        return code and 0xff
    }

    /**
     * 根据指令包格式解析
     * 1、dataLength == 0 且包类型为0x01时为开始包，包类型为0x45时为结束包
     * 2、指令包可能被分到由多个数据包传输
     * 3、收到结束包后传回 cmd, json
     */
    fun onReceivedData(bytes: ByteArray) {
        if (bytes.size < 7) {
            return
        }
        val verifyCode = verifyCode(bytes)
        if (verifyCode.toByte() != bytes.last()) {
            print("校验失败")
            return
        }
        val cmd = bytes[5]
        val index = bytes[2]
        val length = dataLength(bytes)
        val dataType = bytes[6]

        if (bytes.size == 8 && dataType == 0x01.toByte() && length == 0) {
            if (buffers["$cmd:$index"] == null) {
                buffers["$cmd:$index"] = ByteArray(0)
            }
            return
        }
        if (bytes.size == 8 && dataType == 0x45.toByte() && length == 0) {
            val json = buffers["$cmd:$index"]
            json?.let {
                // If no callback is set the message is discarded, but the buffer is still removed.
                onReceive?.invoke(cmd.toInt(), String(it))
                buffers.remove("$cmd:$index")
            }
            return
        }
        buffers["$cmd:$index"]?.let {
            // The payload runs from offset 6 up to, but not including, the checksum byte.
            val frame = bytes.slice(6 until bytes.size - 1).toByteArray()
            println("frame:$frame")
            buffers["$cmd:$index"] = it + frame
        }
    }

    /**
     * 将数据拆成多个数据包，每个数据包
     * 最多传13个字节，并在开始和结束添加标识
     */
    fun packageProtoData(cmd: Int, msgBytes: ByteArray): MutableList<DataPackage> {
        // Incremented before any packet is built, so every packet of this message shares the new
        // sequence value.
        mSequence++ // 包序号
        val outputPackages = mutableListOf<DataPackage>()
        val buflen = msgBytes.size

        // start pack
        outputPackages.add(DataPackage(cmd, buildStartPackage(cmd)))

        // data pack
        for (bufindex in 0 until buflen step 13) {
            // Example: a 30-byte message gives chunks of 13, 13 and 4 bytes (bufindex 0, 13, 26),
            // so five packets in total; an empty message yields only the start and end packets.
            val framelen = min(13 + bufindex, buflen) - bufindex
            val frame = ByteArray(framelen)
            System.arraycopy(msgBytes, bufindex, frame, 0, framelen)
            outputPackages.add(DataPackage(cmd, buildDataPackage(cmd, frame)))
        }

        // end pack
        outputPackages.add(DataPackage(cmd, buildEndPackage(cmd)))

        return outputPackages
    }

    private fun buildStartPackage(cmd: Int): ByteArray {
        // 0xA5, 0X5A, AdvIndex, 00, 00, PP , 0x01, EE
        val pack = ByteArray(8)
        pack[0] = 0xA5.toByte()
        pack[1] = 0x5A.toByte()
        // Wraps to 0..254, so the receiver's grouping key repeats every 255 messages.
        pack[2] = (mSequence % 255).toByte()
        pack[3] = 0x00
        pack[4] = 0x00
        pack[5] = cmd.toByte()
        pack[6] = 0x01
        pack[7] = verifyCode(pack).toByte()
        return pack
    }

    private fun buildEndPackage(cmd: Int): ByteArray {
        // 0xA5, 0X5A, AdvIndex, 00, 00, PP , 0x45, EE
        val pack = ByteArray(8)
        pack[0] = 0xA5.toByte()
        pack[1] = 0x5A.toByte()
        pack[2] = (mSequence % 255).toByte()
        pack[3] = 0x00
        pack[4] = 0x00
        pack[5] = cmd.toByte()
        pack[6] = 0x45.toByte()
        pack[7] = verifyCode(pack).toByte()
        return pack
    }

    private fun buildDataPackage(cmd: Int, datas: ByteArray): ByteArray {
        // 0xA5, 0X5A, AdvIndex, Length_H, Length_L, PP, DD0~DDx, EE

        val pack = ByteArray(7 + datas.size)
        pack[0] = 0xA5.toByte()
        pack[1] = 0x5A.toByte()
        pack[2] = (mSequence % 255).toByte()
        appendDataLength(pack, datas.size)
        pack[5] = cmd.toByte()
        pack[6] = 0x45
        // The payload is written from offset 6, matching where onReceivedData slices it out.
        System.arraycopy(datas, 0, pack, 6, datas.size)
        pack[pack.size - 1] = verifyCode(pack).toByte()
        return pack
    }

    companion object {
        val instance: XProtocolTool by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            XProtocolTool()
        }
    }

    private fun dataLength(d: ByteArray): Int {
        return d[3].toInt().shl(8) or d[4].toInt()
    }

    private fun appendDataLength(buffer: ByteArray, length: Int) {
        buffer[3] = (length shr 8).toByte()
        buffer[4] = (length and 0xFF).toByte()
    }

}
