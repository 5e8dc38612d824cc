package com.cyvizo.xcs.ble

/**
 * Link state of a BLE session, as tracked by the sessions' connection callbacks.
 */
enum class BleConnectStatus {
    CONNECTING,
    CONNECT_FAIL,
    CONNECT_SUCCESS,
    DISCONNECTED
}
