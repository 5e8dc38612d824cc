/*
 * Holds the fixed settings that XCSLog.init reads: the log directory and size limits, the minimum
 * level for console and for file output, which outputs are on, and an optional tag prefix.
 * Instances come only from Builder; createDefault returns its defaults unchanged, and two preset
 * factories override a few of them.
 */
package com.cyvizo.xcs.logging

/**
 * 日志配置类
 */
class XCSLogConfig private constructor(
    val logDir: String,
    val maxFileSize: Long,
    val maxSingleLogLength: Int,
    val consoleLevel: LogLevel,
    val fileLevel: LogLevel,
    val enableFileLog: Boolean,
    val enableConsoleLog: Boolean,
    val tagPrefix: String?
) {
    class Builder {
        private var logDir: String = "xcs_logs"
        /**
         * 10485760 bytes equals 10 × 1024 × 1024, that is 10 MB.
         */
        private var maxFileSize: Long = 10485760L
        private var maxSingleLogLength: Int = 102400
        private var consoleLevel: LogLevel = LogLevel.DEBUG
        private var fileLevel: LogLevel = LogLevel.VERBOSE
        private var enableFileLog: Boolean = true
        private var enableConsoleLog: Boolean = true
        private var tagPrefix: String? = null

        /**
         * Each setter returns the same Builder so calls can be chained; each build makes a new
         * config from the current values.
         */
        fun setLogDir(dir: String) = apply { logDir = dir }
        fun setMaxFileSize(size: Long) = apply { maxFileSize = size }
        fun setMaxSingleLogLength(length: Int) = apply { maxSingleLogLength = length }
        fun setConsoleLevel(level: LogLevel) = apply { consoleLevel = level }
        fun setFileLevel(level: LogLevel) = apply { fileLevel = level }
        fun setEnableFileLog(enable: Boolean) = apply { enableFileLog = enable }
        fun setEnableConsoleLog(enable: Boolean) = apply { enableConsoleLog = enable }
        fun setTagPrefix(prefix: String?) = apply { tagPrefix = prefix }
        fun build() = XCSLogConfig(logDir, maxFileSize, maxSingleLogLength, consoleLevel, fileLevel, enableFileLog, enableConsoleLog, tagPrefix)
    }

    companion object {
        fun createDefault(): XCSLogConfig {
            return Builder().build()
        }

        fun createDebugConfig(): XCSLogConfig {
            return Builder()
                .setConsoleLevel(LogLevel.VERBOSE)
                .setFileLevel(LogLevel.VERBOSE)
                .build()
        }

        /**
         * Console output is switched off, so the ERROR console level has no effect, and only INFO
         * and above reach the file.
         */
        fun createReleaseConfig(): XCSLogConfig {
            return Builder()
                .setConsoleLevel(LogLevel.ERROR)
                .setFileLevel(LogLevel.INFO)
                .setEnableConsoleLog(false)
                .build()
        }
    }
}
