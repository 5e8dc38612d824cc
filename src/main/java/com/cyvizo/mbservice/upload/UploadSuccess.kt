/*
 * A finished upload, sent to the page as an event carrying only its id.
 */
package com.cyvizo.mbservice.upload

import com.cyvizo.mbmiddleware.MBEvent

data class UploadSuccess(val id: String) {
    /**
     * Published as upload "uploadSuccess" event.
     */
    fun toEvent(): MBEvent {
        return MBEvent("upload", "uploadSuccess", this)
    }
}
