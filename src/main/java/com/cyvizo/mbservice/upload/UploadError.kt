/*
 * A failed upload, sent to the page as an event carrying its id and message.
 */
package com.cyvizo.mbservice.upload

import com.cyvizo.mbmiddleware.MBEvent

data class UploadError(val id: String, val msg: String) {
    /**
     * Published as upload "uploadError" event.
     */
    fun toEvent(): MBEvent {
        return MBEvent("upload", "uploadError", this)
    }
}
