/*
 * Shows and removes a full-screen LockScreenView as an application overlay through WindowManager.
 * show builds a new view each time and wires its listener so that a correct or newly set password
 * dismisses the window. It adds the view with flags that let it appear over the keyguard and keep
 * the screen on. isShowing prevents adding the view twice or removing one that is not attached.
 * The preferences come from the LockScreenManager singleton, so the view checks passwords against
 * the same attempt counter and lockout.
 */
package com.cyvizo.xcs.screenlock

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager

class LockScreenWindow(private val context: Context) {
    private val windowManager: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private lateinit var lockScreenView: LockScreenView
    var isShowing: Boolean = false
        private set
    private val preferences: LockScreenPreferences

    init {
        preferences = LockScreenManager.getInstance(context).preferences
    }

    fun show(isSetupMode: Boolean) {
        if (isShowing) return

        lockScreenView = LockScreenView(context, preferences)
        lockScreenView.setMode(isSetupMode)
        lockScreenView.setListener(object : LockScreenView.LockScreenListener {
            override fun onPasswordCorrect() {
                dismiss()
            }

            override fun onPasswordSet(password: String) {
                LockScreenManager.getInstance(context).setPassword(password)
                dismiss()
            }

            override fun onPasswordChanged(oldPassword: String, newPassword: String) {
                try {
                    // A wrong old password throws SecurityException, which is caught here; dismiss
                    // is not called on this path, so the window stays shown either way.
                    LockScreenManager.getInstance(context).changePassword(oldPassword, newPassword)
                } catch (e: SecurityException) {
                    // 这里可以通知用户旧密码错误
                }
            }
        })

        val params = WindowManager.LayoutParams().apply {
            // TYPE_APPLICATION_OVERLAY needs the overlay permission, and addView throws if it has
            // not been granted.
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            format = PixelFormat.TRANSLUCENT
            gravity = Gravity.CENTER
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        windowManager.addView(lockScreenView, params)
        isShowing = true
    }

    fun dismiss() {
        if (isShowing) {
            windowManager.removeView(lockScreenView)
            isShowing = false
        }
    }
}
