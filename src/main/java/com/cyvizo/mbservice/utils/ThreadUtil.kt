package com.cyvizo.mbservice.utils

import android.os.Handler
import android.os.Looper

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Posts block to the main thread; the caller goes on without waiting for it.
 */
fun runOnUIThread(block: () -> Unit) {
    mainHandler.post(block)
}
