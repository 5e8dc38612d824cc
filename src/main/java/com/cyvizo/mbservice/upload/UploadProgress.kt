/*
 * Progress of one upload, sent to the page as an event with its id and a Long count.
 */
package com.cyvizo.mbservice.upload

import com.cyvizo.mbmiddleware.MBEvent

data class UploadProgress(val id: String, val progress: Long) {
    /**
     * Published as upload "uploadProgress" event.
     */
    fun toEvent(): MBEvent {
        return MBEvent("upload", "uploadProgress", this)
    }
}
