package com.cyvizo.xcs.util

/**
 * Device models the camera correction tells apart, by the extId the page sends.
 */
enum class DeviceType(val value: String) {
    D1Pro("D1Pro"),
    D1Pro2("D1Pro2"),
    D2("D2"),
    F1("F1"),
    M1Lite("M1Lite")
}
