/*
 * Compression progress of one file, sent to the page as an event with its path and progress.
 */
package com.cyvizo.mbservice.file

import com.cyvizo.mbmiddleware.MBEvent

data class CompressProgress(val filePath: String, val progress: Float) {
    /**
     * Published as file "compressProgress" event.
     */
    fun toEvent(): MBEvent {
        return MBEvent("file", "compressProgress", this)
    }
}
