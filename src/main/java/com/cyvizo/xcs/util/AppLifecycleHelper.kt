/*
 * Keeps one boolean in the "app_lifecycle" preferences that marks whether some once-per-lifecycle
 * work has run. Because the value is stored on disk, it survives process restarts, so a new cycle
 * begins only when a caller invokes the reset method. Both writers use apply(), which updates
 * memory at once and writes to disk asynchronously.
 */
package com.cyvizo.xcs.util

import android.content.Context

object AppLifecycleHelper {
    private const val SP_NAME_LIFECYCLE = "app_lifecycle"
    private const val SP_KEY_EXECUTE_ONCE_PER_LIFECYCLE = "has_executed_once_per_app_lifecycle"

    fun hasExecutedOncePerAppLifecycle(context: Context): Boolean {
        return context.getSharedPreferences(SP_NAME_LIFECYCLE, Context.MODE_PRIVATE).getBoolean(
            SP_KEY_EXECUTE_ONCE_PER_LIFECYCLE, false
        )
    }

    fun markAsExecutedOncePerAppLifecycle(context: Context) {
        context.getSharedPreferences(SP_NAME_LIFECYCLE, Context.MODE_PRIVATE).edit()
            .putBoolean(SP_KEY_EXECUTE_ONCE_PER_LIFECYCLE, true).apply()
    }

    fun resetExecuteOncePerAppLifecycle(context: Context) {
        context.getSharedPreferences(SP_NAME_LIFECYCLE, Context.MODE_PRIVATE).edit()
            .putBoolean(SP_KEY_EXECUTE_ONCE_PER_LIFECYCLE, false).apply()
    }
}
