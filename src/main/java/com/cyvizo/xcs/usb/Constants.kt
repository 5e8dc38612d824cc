/*
 * Ports and local URL used for USB debugging, plus a global debug flag.
 */
package com.cyvizo.xcs.usb

const val USB_WEB_PORT = 0xFFFF

const val USB_WS_PORT = 0xFFFE

const val usbDebugUrl = "http://localhost:${USB_WEB_PORT}/"

var isUsbDebug = false
