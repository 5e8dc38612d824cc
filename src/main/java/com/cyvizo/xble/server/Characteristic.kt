package com.cyvizo.xble.server

/**
 * A characteristic to add to a service of the GATT server.
 */
data class Characteristic(val uuid: String, val writable: Boolean, val notifiable: Boolean)
