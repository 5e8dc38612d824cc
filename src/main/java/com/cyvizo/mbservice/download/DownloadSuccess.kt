/*
 * A finished download task, sent to the page as an event carrying only its task id.
 */
package com.cyvizo.mbservice.download

import com.cyvizo.mbmiddleware.MBEvent

data class DownloadSuccess(val taskId: String) {
    /**
     * Published as download "downloadSuccess" event.
     */
    fun toEvent(): MBEvent {
        return MBEvent("download", "downloadSuccess", this)
    }
}
