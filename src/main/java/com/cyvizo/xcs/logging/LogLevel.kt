package com.cyvizo.xcs.logging

import android.util.Log

/**
 * Log level enum compatible with Android Log priorities.
 *
 * @param priority The corresponding Android Log priority constant
 * @param tag Short tag for this log level (V/D/I/W/E/A)
 */
enum class LogLevel(val priority: Int, val tag: String) {
    /**
     * Values match the android.util.Log priority constants.
     */
    VERBOSE(Log.VERBOSE, "V"),
    DEBUG(Log.DEBUG, "D"),
    INFO(Log.INFO, "I"),
    WARN(Log.WARN, "W"),
    ERROR(Log.ERROR, "E"),
    ASSERT(Log.ASSERT, "A");

    companion object {
        /**
         * Find LogLevel by priority value.
         * Returns null if priority doesn't match any level.
         */
        fun fromPriority(priority: Int): LogLevel? {
            // Priorities are unique; anything outside 2..7 returns null.
            return entries.find { it.priority == priority }
        }
    }
}
