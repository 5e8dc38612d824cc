/*
 * Wraps a connected device UUID as a bluetooth "connected" MBEvent.
 */
package com.cyvizo.mbservice.ble

import com.cyvizo.mbmiddleware.MBEvent

data class BleConnectedEvent(val deviceUuid: String?) {
    fun toEvent(): MBEvent {
        return MBEvent("bluetooth", "connected", this)
    }
}
