/*
 * Integer request codes kept in one object so callers compare against the same values; all ten are
 * distinct.
 */
package com.cyvizo.xcs.constants

object XCSConstants {
    const val REQUEST_PICTURE_CODE = 100
    const val REQUEST_CAMERA_CODE = 101
    const val REQUEST_EDIT_CODE = 102
    const val REQUEST_FILE_CODE = 110
    const val REQUEST_SYSTEM_FILE_CODE = 120
    const val REQUEST_COPY_FILE_CODE = 130
    const val REQUEST_CAMERA_CORRECT_CODE = 140
    const val REQUEST_CAMERA_EDIT_CODE = 150
    const val REQUEST_SELECT_PHOTO_FROM_SYSTEM = 160
    const val REQUEST_OVERLAY_PERMISSION = 1000
}
