package com.cyvizo.xcs.screenlock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Registered by LockScreenManager.initialize for screen off/on and user present. When the screen
 * goes off and a password is set, the lock window is put up in verify mode, so it is there when
 * the screen comes back on.
 */
class ScreenStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_SCREEN_OFF) {
            val manager = LockScreenManager.getInstance(context)
            if (manager.hasPassword()) {
                manager.showLockWindow(false)
            }
        }
    }
}
