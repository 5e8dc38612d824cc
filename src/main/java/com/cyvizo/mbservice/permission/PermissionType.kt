/*
 * Each code serves as a permission request code and as a storage-flag suffix.
 */
package com.cyvizo.mbservice.permission

enum class PermissionType(val code: Int) {
    BLUETOOTH(10001),
    LOCATION(10002),
    RECORD_AUDIO(10003),
    CAMERA(10004)
}
