package com.cyvizo.xcs.logging

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/**
 * Utility for getting current process information.
 *
 * Provides process name and PID information for multi-process environments.
 */
object ProcessUtil {

    /**
     * The cached name is valid only for cachedPid; a different PID forces a new lookup.
     */
    private var cachedProcessName: String? = null
    private var cachedPid: Int = -1

    /**
     * Get the current process name.
     *
     * @param context Any Android Context
     * @return Process name like "com.example.app" or "com.example.app:remote"
     */
    fun getProcessName(context: Context): String {
        val pid = Process.myPid()
        if (cachedProcessName != null && cachedPid == pid) {
            return cachedProcessName!!
        }
        cachedPid = pid

        cachedProcessName = try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE)
                as ActivityManager

            // A missing list or PID yields "unknown". That value is also cached, so the lookup is
            // not retried for this PID.
            activityManager.runningAppProcesses
                ?.firstOrNull { it.pid == pid }
                ?.processName
                ?: "unknown"
        } catch (_: Exception) {
            "unknown"
        }

        return cachedProcessName!!
    }

    /**
     * Get current process PID.
     */
    fun getCurrentPid(): Int = Process.myPid()

    /**
     * Check if current process is the main (default) process.
     */
    fun isMainProcess(context: Context): Boolean {
        val processName = getProcessName(context)
        // Secondary processes are named "package:suffix". "unknown" has no colon, so it counts as
        // main.
        return !processName.contains(":")
    }

    /**
     * Get a short process name for logging.
     * Returns the part after the last ":" or "main" for default process.
     */
    fun getProcessShortName(context: Context): String {
        val processName = getProcessName(context)
        return if (processName.contains(":")) {
            // "com.example.app:remote" gives "remote". A failed lookup gives "main" and shares
            // main's file and position key.
            processName.substringAfterLast(":")
        } else {
            "main"
        }
    }
}
