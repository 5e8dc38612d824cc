package com.cyvizo.xcs.ble.util.f0f7

/**
 * One part of an instruction frame: its encoded bytes and their count.
 */
interface Element {
    val size: Int
    val bytes: ByteArray
}
