/*
 * Wraps a lost device UUID as a bluetooth "didLoseConnect" MBEvent.
 */
package com.cyvizo.mbservice.ble

import com.cyvizo.mbmiddleware.MBEvent

data class BleDisconnectEvent(val deviceUuid: String?) {
    fun toEvent(): MBEvent {
        return MBEvent("bluetooth", "didLoseConnect", this)
    }
}
