/*
 * Bare started service that only prints a message on creation; onBind returns null, so binding is
 * unsupported.
 */
package com.cyvizo.xcs.editor

import android.app.Service
import android.content.Intent
import android.os.IBinder

class EditorService : Service() {

    override fun onCreate() {
        super.onCreate()
        println("EditorService onCreate")
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
