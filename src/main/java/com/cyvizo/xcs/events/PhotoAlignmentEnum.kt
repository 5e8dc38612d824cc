/*
 * Step names for photoAlignment tracking events; each value equals its constant's name.
 */
package com.cyvizo.xcs.events

enum class PhotoAlignmentEnum(val value: String) {
    saveQRCode("saveQRCode"),
    materialIdentify("materialIdentify"),
    sendToComputer("sendToComputer"),
    canvasInsert("canvasInsert"),
    crossPlatformTransfer("crossPlatformTransfer")
}
