package com.cyvizo.xcs.logging

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * File log writer using a cyclic overwrite strategy.
 *
 * Instead of creating multiple files and deleting the oldest,
 * this writer overwrites old content from the beginning of the file
 * when it reaches the maximum size.
 *
 * Write position is persisted in SharedPreferences so that:
 * 1. Historical log order is preserved
 * 2. New process continues from where previous process left off
 *
 * @param context Application context
 * @param logDir Log directory path
 * @param maxFileSize Log file max size
 */
class FileLogWriter(
    private val context: Context,
    private val logDir: String,
    private val maxFileSize: Long,
    private val maxSingleLogLength: Int = 100 * 1024
) {

    /**
     * Filled from any calling thread and drained only by flushQueue, which runs in posts on the
     * handler thread.
     */
    private val logQueue = ConcurrentLinkedQueue<LogEntry>()
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    private var logFile: File? = null
    private var randomAccessFile: RandomAccessFile? = null

    /**
     * SimpleDateFormat is not thread-safe. It is used only in flushQueue, which runs on the single
     * handler thread.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    /** SharedPreferences for persisting write position */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("xcs_log_preferences", Context.MODE_PRIVATE)
    }

    /** The one pending flush that a newer write replaces; other posted work stays queued. */
    private val flushTask = Runnable { flushQueue() }

    /** Current write position in the log file */
    private var writePosition: Long = 0

    /** Get preference key for current process */
    private fun getPositionKey(): String {
        // The key carries the short process name, so each process keeps its own position, matching
        // its own file xcs_<name>.log.
        return "log_write_position_${ProcessUtil.getProcessShortName(context)}"
    }

    /**
     * Start the log writer
     */
    fun start() {
        // A second start is a no-op. After stop, handlerThread is null again, so start builds a
        // fresh thread.
        if (handlerThread != null) return

        handlerThread = HandlerThread("FileLogWriter", Process.THREAD_PRIORITY_BACKGROUND)
        handlerThread?.start()

        handler = Handler(handlerThread!!.looper)

        // Open log file
        handler?.post { openLogFile() }
    }

    /**
     * Stop the log writer
     */
    fun stop() {
        // The final flush and close are queued before quitSafely, which still runs messages
        // already due, so entries offered earlier reach the file.
        handler?.post {
            flushQueue()
            closeLogFile()
        }
        handlerThread?.quitSafely()
        handlerThread = null
        handler = null
    }

    /**
     * Write a log entry
     *
     * @param level Log level
     * @param tag Tag
     * @param message Message
     */
    fun write(level: LogLevel, tag: String, message: String) {
        val entry = LogEntry(
            level = level.tag,
            tag = tag,
            message = message,
            processName = ProcessUtil.getProcessShortName(context)
        )

        logQueue.offer(entry)

        // Replace any pending flush with a single new one. One flush drains the whole queue, so
        // nothing queued is lost.
        handler?.removeCallbacks(flushTask)
        handler?.post(flushTask)
    }

    /**
     * Flush log queue to file
     */
    private fun flushQueue() {
        var entry = logQueue.poll()
        while (entry != null) {
            // The time is taken when the entry is written, not when write was called.
            val timestamp = dateFormat.format(Date())
            writeToFile(entry, timestamp)
            entry = logQueue.poll()
        }
        try {
            // One sync per batch rather than per line; failures are ignored.
            randomAccessFile?.fd?.sync()
        } catch (_: Exception) {
        }
    }

    /**
     * Open log file and restore write position
     */
    private fun openLogFile() {
        val externalDir = context.getExternalFilesDir(null)

        if (externalDir != null) {
            val dir = File(externalDir, logDir)
            if (!dir.exists()) dir.mkdirs()

            // Use separate log file for each process
            val processName = ProcessUtil.getProcessShortName(context)
            val fileName = "xcs_$processName.log"

            logFile = File(dir, fileName)
            writePosition = prefs.getLong(getPositionKey(), 0L)

            try {
                randomAccessFile = RandomAccessFile(logFile!!, "rw")

                // Verify file length
                val length = randomAccessFile!!.length()
                // A saved position inside the file is kept, so writing resumes mid-file over older
                // lines. Example: saved 500, length 300, max 1000 gives 300; length 1000 gives 0.
                if (length == 0L) {
                    // New file
                    writePosition = 0
                } else if (writePosition >= length) {
                    // Position is out of bounds - file was rolled over
                    if (length >= maxFileSize) {
                        // File is at max size, reset to start
                        writePosition = 0
                    } else {
                        // File is smaller than max, append from end
                        writePosition = length
                    }
                }

                randomAccessFile?.seek(writePosition)
            } catch (e: Exception) {
                // The writer stays closed; writeToFile tries to open again on the next entry.
                closeLogFile()
            }
        }
    }

    /**
     * Close log file
     */
    private fun closeLogFile() {
        try {
            randomAccessFile?.close()
        } catch (_: Exception) {
        }
        randomAccessFile = null
        logFile = null
        // Only the in-memory position is cleared; the saved one is restored on the next open.
        writePosition = 0
    }

    /**
     * Write log entry to file
     */
    private fun writeToFile(entry: LogEntry, timestamp: String) {
        // If opening still fails, the entry is dropped.
        if (randomAccessFile == null) {
            openLogFile()
            if (randomAccessFile == null) return
        }

        val truncated = truncateMessage(entry.message)
        val logLine = "[${timestamp}][${entry.processName}] ${entry.level}/${entry.tag}: $truncated\n"
        val bytes = logLine.toByteArray(Charsets.UTF_8)

        try {
            val currentLength = randomAccessFile!!.length()

            // The file is never shortened, so bytes past the new position remain older content.
            if (writePosition >= maxFileSize) {
                randomAccessFile!!.seek(0)
                writePosition = 0
            } else if (writePosition > currentLength) {
                // Position is beyond file end (e.g. file was truncated), reset
                writePosition = currentLength
                randomAccessFile!!.seek(writePosition)
            }

            // Example: max 1000, position 950, a 80-byte line gives 1030. The line is written at 0
            // rather than split across the end.
            val nextPosition = writePosition + bytes.size
            // Only the first maxFileSize bytes are written. The position is then max, so the next
            // write restarts at 0.
            if (bytes.size > maxFileSize) {
                // Single log larger than max file size, truncate
                val maxBytes = bytes.sliceArray(0 until maxFileSize.toInt())
                randomAccessFile!!.write(maxBytes)
                writePosition = maxFileSize
                savePosition()
                return
            }

            if (nextPosition > maxFileSize) {
                // File is full, wrap to beginning
                randomAccessFile!!.seek(0)
                writePosition = 0
            }

            randomAccessFile!!.write(bytes)
            writePosition += bytes.size
            savePosition()

        } catch (e: Exception) {
            // The reopen restores the saved position; the failed entry is not retried.
            closeLogFile()
            openLogFile()
        }
    }

    private fun truncateMessage(message: String): String {
        val bytes = message.toByteArray(Charsets.UTF_8)
        if (bytes.size <= maxSingleLogLength) return message
        // Example: the default 102400 keeps 102380 bytes. A byte cut inside a multi-byte character
        // decodes to a replacement character.
        val prefixSize = maxSingleLogLength - 20
        if (prefixSize <= 0) return "... (truncated)"
        val prefix = bytes.sliceArray(0 until prefixSize)
        // The size is rounded down to whole KB, e.g. 150000 bytes shows 146KB.
        return String(prefix, Charsets.UTF_8) + "... (truncated ${bytes.size / 1024}KB)"
    }

    /**
     * Save write position to SharedPreferences
     */
    private fun savePosition() {
        try {
            // Runs once per line; apply writes to disk asynchronously.
            prefs.edit().putLong(getPositionKey(), writePosition).apply()
        } catch (e: Exception) {
            // Ignore save errors
        }
    }

    /**
     * Get log directory path
     */
    fun getLogDir(): File? {
        val externalDir = context.getExternalFilesDir(null)
        return if (externalDir != null) {
            File(externalDir, logDir)
        } else {
            null
        }
    }

    /**
     * Reset log file (delete and recreate)
     */
    fun resetLogFile() {
        // Runs on the handler thread so it cannot interleave with a flush.
        handler?.post {
            closeLogFile()

            // Clear saved position
            prefs.edit().remove(getPositionKey()).apply()

            // Delete log file
            val dir = getLogDir()
            if (dir != null) {
                val processName = ProcessUtil.getProcessShortName(context)
                val fileName = "xcs_$processName.log"
                val file = File(dir, fileName)
                if (file.exists()) {
                    file.delete()
                }
            }

            // Reopen
            openLogFile()
        }
    }

    /**
     * Get current log file
     */
    fun getCurrentLogFile(): File? = logFile

    /**
     * Log entry
     */
    private data class LogEntry(
        val level: String,
        val tag: String,
        val message: String,
        val processName: String
    )
}
