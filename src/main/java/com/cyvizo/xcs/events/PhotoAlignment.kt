package com.cyvizo.xcs.events

/**
 * Data of a photoAlignment tracking event: which step, and its result ("success" or "fail").
 */
data class PhotoAlignment(val type: String, val result: String)
