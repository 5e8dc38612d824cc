/*
 * Process-wide holder that keeps one LockScreenPreferences store, registers a ScreenStateReceiver
 * for screen-off, screen-on and user-present broadcasts, and creates the overlay LockScreenWindow.
 * initialize must run before showLockWindow or dismissLockWindow, because the lateinit window is
 * only assigned there. Password calls are passed through to the preferences, which also count
 * failures and apply the timed lockout.
 */
package com.cyvizo.xcs.screenlock

import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class LockScreenManager private constructor(context: Context) {
    /**
     * Only the application context is kept, so the singleton holds no reference to the activity
     * that first asked for it.
     */
    private val context: Context = context.applicationContext
    private lateinit var screenStateReceiver: ScreenStateReceiver
    private lateinit var lockScreenWindow: LockScreenWindow
    val preferences: LockScreenPreferences = LockScreenPreferences(context)

    fun initialize() {
        registerScreenStateReceiver()
        lockScreenWindow = LockScreenWindow(context)
    }

    private fun registerScreenStateReceiver() {
        screenStateReceiver = ScreenStateReceiver()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        context.registerReceiver(screenStateReceiver, filter)
    }

    fun hasPassword(): Boolean = preferences.hasPassword()
    
    fun setPassword(password: String) {
        preferences.setPassword(password)
    }

    fun verifyPassword(password: String): Boolean {
        return preferences.verifyPassword(password)
    }
    
    fun changePassword(oldPassword: String, newPassword: String) {
        // verifyPassword counts a wrong old password as a failed attempt and returns false during
        // a lockout, so even a correct old password is refused then.
        if (!verifyPassword(oldPassword)) {
            throw SecurityException("旧密码错误")
        }
        setPassword(newPassword)
    }

    fun showLockWindow(isSetupMode: Boolean) {
        lockScreenWindow.show(isSetupMode)
    }
    
    fun dismissLockWindow() {
        lockScreenWindow.dismiss()
    }

    companion object {
        private var instance: LockScreenManager? = null

        @Synchronized
        fun getInstance(context: Context): LockScreenManager {
            if (instance == null) {
                instance = LockScreenManager(context)
            }
            return instance!!
        }
    }
}
