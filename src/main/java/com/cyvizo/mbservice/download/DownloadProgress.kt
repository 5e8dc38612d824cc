/*
 * Progress of one download task, sent to the page as an event with the task id and fraction.
 */
package com.cyvizo.mbservice.download

import com.cyvizo.mbmiddleware.MBEvent

data class DownloadProgress(val taskId: String, val progress: Float) {
    /**
     * Published as download "downloadProgress" event.
     */
    fun toEvent(): MBEvent {
        return MBEvent("download", "downloadProgress", this)
    }
}
