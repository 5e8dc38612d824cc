/*
 * Sends log calls from any thread to Android logcat and, if enabled, to a FileLogWriter, and
 * filters each output by its own minimum level. init stores an XCSLogConfig, starts the file
 * writer when file logging is on, and sets isInitialized. Before init and after shutdown, every
 * message goes straight to logcat under the raw tag with no filtering. init and shutdown both take
 * initLock, while the logging path reads the volatile fields without locking. The throwable
 * overloads add a printed stack trace to the message and then log it the same way.
 */
package com.cyvizo.xcs.logging

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Android 轻量日志系统
 * 支持文件日志与控制台日志
 */
object XCSLog {
    
    private const val DEFAULT_TAG = "XCS"
    
    /**
     * Checked by every logging call and getter; it is volatile so that a thread that logs sees
     * what init or shutdown wrote on another thread.
     */
    @Volatile
    private var isInitialized = false
    @Volatile
    private var config: XCSLogConfig = XCSLogConfig.createDefault()
    @Volatile
    private var fileLogWriter: FileLogWriter? = null
    private var initLock = Any()
    
    /**
     * 初始化日志系统
     */
    @JvmStatic
    fun init(context: Context, logConfig: XCSLogConfig = XCSLogConfig.createDefault()) {
        // The lock makes the check and the set of isInitialized one step, so two concurrent init
        // calls cannot create two writers; a second call only warns and keeps the first config.
        synchronized(initLock) {
            if (!isInitialized) {
                config = logConfig
                val appContext = context.applicationContext
                
                if (logConfig.enableFileLog) {
                    fileLogWriter = FileLogWriter(
                        context = appContext,
                        logDir = logConfig.logDir,
                        maxFileSize = logConfig.maxFileSize,
                        maxSingleLogLength = logConfig.maxSingleLogLength
                    ).apply {
                        start()
                    }
                }
                
                // This is set only after the writer has started, so a logging thread that sees
                // true also sees the writer.
                isInitialized = true
                val processName = ProcessUtil.getProcessName(appContext)
                val fileLogEnabled = logConfig.enableFileLog
                val consoleEnabled = logConfig.enableConsoleLog
                val fileLevel = logConfig.fileLevel
                val consoleLevel = logConfig.consoleLevel
                // Integer division gives whole megabytes: the default 10485760 bytes shows 10, and
                // any size under 1048576 shows 0.
                val maxFileSizeMB = logConfig.maxFileSize / 1024 / 1024
                Log.i(DEFAULT_TAG, "[XCSLog] 初始化完成，进程: $processName，配置: 文件日志=$fileLogEnabled, 控制台日志=$consoleEnabled, 文件级别=$fileLevel, 控制台级别=$consoleLevel, 最大文件大小=${maxFileSizeMB}MB")
            } else {
                Log.w(DEFAULT_TAG, "[XCSLog] 已经初始化，忽略重复初始化")
            }
        }
    }

    /**
     * 关闭日志系统
     */
    @JvmStatic
    fun shutdown() {
        // This clears isInitialized, so later calls go to plain logcat and init can run again with
        // a new config.
        synchronized(initLock) {
            if (isInitialized) {
                fileLogWriter?.stop()
                fileLogWriter = null
                isInitialized = false
            }
        }
    }
    
    /**
     * Adds config.tagPrefix unless the tag already starts with it: the prefix "App_" turns "Net"
     * into "App_Net" and leaves "App_Net" unchanged, and a null prefix changes nothing.
     */
    private fun formatTag(tag: String?): String {
        val baseTag = tag ?: DEFAULT_TAG
        val prefix = config.tagPrefix
        return if (prefix != null && !baseTag.startsWith(prefix)) {
            prefix + baseTag
        } else {
            baseTag
        }
    }
    
    private fun log(level: LogLevel, tag: String?, message: String) {
        val actualTag = tag ?: DEFAULT_TAG
        
        // 未初始化时直接输出到控制台
        if (!isInitialized) {
            when (level) {
                LogLevel.VERBOSE -> android.util.Log.v(actualTag, message)
                LogLevel.DEBUG -> android.util.Log.d(actualTag, message)
                LogLevel.INFO -> android.util.Log.i(actualTag, message)
                LogLevel.WARN -> android.util.Log.w(actualTag, message)
                LogLevel.ERROR -> android.util.Log.e(actualTag, message)
                LogLevel.ASSERT -> android.util.Log.wtf(actualTag, message)
            }
            return
        }

        val formattedTag = formatTag(actualTag)

        // Each output filters on its own: under the default config (console DEBUG, file VERBOSE),
        // a VERBOSE message goes only to the file.
        if (config.enableConsoleLog && level.priority >= config.consoleLevel.priority) {
            when (level) {
                LogLevel.VERBOSE -> android.util.Log.v(formattedTag, message)
                LogLevel.DEBUG -> android.util.Log.d(formattedTag, message)
                LogLevel.INFO -> android.util.Log.i(formattedTag, message)
                LogLevel.WARN -> android.util.Log.w(formattedTag, message)
                LogLevel.ERROR -> android.util.Log.e(formattedTag, message)
                LogLevel.ASSERT -> android.util.Log.wtf(formattedTag, message)
            }
        }

        // There is no enableFileLog check here; when file logging is disabled the writer is null,
        // so the write is skipped.
        if (level.priority >= config.fileLevel.priority) {
            fileLogWriter?.write(level, formattedTag, message)
        }
    }
    
    @JvmStatic
    fun v(tag: String?, message: String) {
        log(LogLevel.VERBOSE, tag, message)
    }
    
    @JvmStatic
    fun d(tag: String?, message: String) {
        log(LogLevel.DEBUG, tag, message)
    }
    
    @JvmStatic
    fun i(tag: String?, message: String) {
        log(LogLevel.INFO, tag, message)
    }
    
    @JvmStatic
    fun w(tag: String?, message: String) {
        log(LogLevel.WARN, tag, message)
    }

    @JvmStatic
    fun w(tag: String?, message: String, throwable: Throwable?) {
        // A null throwable gives an empty string, so the message is still logged, ending in a
        // newline.
        val stackTrace = getStackTraceString(throwable)
        log(LogLevel.WARN, tag, "$message\n$stackTrace")
    }

    @JvmStatic
    fun e(tag: String?, message: String) {
        log(LogLevel.ERROR, tag, message)
    }

    @JvmStatic
    fun e(tag: String?, message: String, throwable: Throwable?) {
        val stackTrace = getStackTraceString(throwable)
        log(LogLevel.ERROR, tag, "$message\n$stackTrace")
    }
    
    private fun getStackTraceString(throwable: Throwable?): String {
        if (throwable == null) {
            return ""
        }
        
        // Prints the trace into memory; the 256-character buffer grows as needed.
        val sw = StringWriter(256)
        val pw = PrintWriter(sw, false)
        throwable.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }
    
    @JvmStatic
    fun getLogDir(): File? {
        // Returns null before init, after shutdown, and when file logging is disabled, because
        // then no writer exists.
        return if (isInitialized) {
            fileLogWriter?.getLogDir()
        } else {
            null
        }
    }
    
    @JvmStatic
    fun getCurrentLogFile(): File? {
        return if (isInitialized) {
            fileLogWriter?.getCurrentLogFile()
        } else {
            null
        }
    }
    
    @JvmStatic
    fun isFileLogEnabled(): Boolean {
        return isInitialized && config.enableFileLog
    }
    
    @JvmStatic
    fun isConsoleLogEnabled(): Boolean {
        return isInitialized && config.enableConsoleLog
    }
    
    @JvmStatic
    fun getConfig(): XCSLogConfig? {
        // Returns null to mean "not initialized", even though config still holds a value
        // internally.
        return if (isInitialized) config else null
    }
    
    @JvmStatic
    fun getProcessName(context: Context): String {
        return ProcessUtil.getProcessName(context)
    }
    
    @JvmStatic
    fun isMainProcess(context: Context): Boolean {
        return ProcessUtil.isMainProcess(context)
    }
}
