/*
 * A failed download task, sent to the page as an event carrying the task id and message.
 */
package com.cyvizo.mbservice.download

import com.cyvizo.mbmiddleware.MBEvent

data class DownloadError(val taskId: String, val errorMsg: String) {
    /**
     * Published as download "downloadError" event.
     */
    fun toEvent(): MBEvent {
        return MBEvent("download", "downloadError", this)
    }
}
