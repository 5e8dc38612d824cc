/*
 * Holds the mutable progress of a length-prefixed receive: the type and byte counts of the packet
 * being read.
 */
package com.cyvizo.xcs.aoa

internal data class ProtocolState(
    var currentType: PacketType = PacketType.UNKNOWN,  // 当前包类型
    var expectedLength: Int = 0,                       // 期望数据长度
    var receivedLength: Int = 0,                       // 已接收数据长度
    var isWaitingData: Boolean = false                 // 是否在等待数据完成
) {
    /**
     * Returns all fields to the idle defaults; UsbService calls it only while holding this
     * instance's lock.
     */
    fun reset() {
        currentType = PacketType.UNKNOWN
        expectedLength = 0
        receivedLength = 0
        isWaitingData = false
    }
}
