/*
 * Numeric statuses that check methods return: 0 not yet asked, 1 granted, 2 refused.
 */
package com.cyvizo.mbservice.permission

enum class PermissionStatus(val status: Int) {
    UNSURE(0),
    GRANTED(1),
    DENIED(2)
}
