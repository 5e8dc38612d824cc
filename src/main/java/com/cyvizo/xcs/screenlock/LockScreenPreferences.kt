/*
 * Stores the lock-screen password as a SHA-256 hex hash in private SharedPreferences, along with a
 * failed-attempt counter and a lockout deadline on the elapsedRealtime clock. verifyPassword
 * checks isLocked first and then compares hashes. A match clears the counter, a miss increments
 * it, and the fifth miss sets a 30-second deadline. isLocked clears the counter and deadline once
 * the deadline has passed, and setPassword clears them too.
 */
package com.cyvizo.xcs.screenlock

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.security.MessageDigest

class LockScreenPreferences(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        PREF_NAME,
        Context.MODE_PRIVATE
    )

    fun hasPassword(): Boolean {
        return preferences.getString(KEY_PASSWORD, null) != null
    }

    fun setPassword(password: String) {
        preferences.edit()
            .putString(KEY_PASSWORD, hashPassword(password))
            .apply()
        // 设置新密码时重置失败尝试次数
        resetFailedAttempts()
    }

    fun verifyPassword(password: String): Boolean {
        // 如果处于锁定状态，直接返回false
        if (isLocked()) {
            // Returning early means attempts made during a lockout are neither counted nor able to
            // extend it.
            return false
        }
        
        val savedHash = preferences.getString(KEY_PASSWORD, null)
        // A missing stored hash counts as wrong, so with no password set every attempt still
        // raises the failure count.
        val correct = savedHash != null && savedHash == hashPassword(password)
        
        if (correct) {
            // 密码正确，重置尝试次数
            resetFailedAttempts()
            return true
        } else {
            // 密码错误，增加尝试次数
            incrementFailedAttempts()
            return false
        }
    }
    
    fun incrementFailedAttempts() {
        val currentAttempts = preferences.getInt(KEY_FAILED_ATTEMPTS, 0) + 1
        preferences.edit().putInt(KEY_FAILED_ATTEMPTS, currentAttempts).apply()
        
        // 如果达到最大尝试次数，设置锁定
        if (currentAttempts >= MAX_FAILED_ATTEMPTS) {
            // The deadline runs from the moment of the failing attempt, e.g. a fifth miss at
            // elapsed 100000 ms stores 130000.
            val lockUntil = SystemClock.elapsedRealtime() + LOCK_DURATION
            preferences.edit().putLong(KEY_LOCK_UNTIL_TIME, lockUntil).apply()
        }
    }
    
    fun resetFailedAttempts() {
        preferences.edit()
            .putInt(KEY_FAILED_ATTEMPTS, 0)
            .putLong(KEY_LOCK_UNTIL_TIME, 0)
            .apply()
    }
    
    fun getFailedAttempts(): Int {
        return preferences.getInt(KEY_FAILED_ATTEMPTS, 0)
    }
    
    fun isLocked(): Boolean {
        var lockUntil = preferences.getLong(KEY_LOCK_UNTIL_TIME, 0)
        // 重启后截止时间可能远超当前时钟，将其限制为最长锁定时长
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime restarts at boot. A stored deadline of 1000000 read at now 5000 is
        // 995000 ahead, which is above 30000, so it is rewritten to 35000.
        if (lockUntil > 0 && lockUntil - now > LOCK_DURATION) {
            lockUntil = now + LOCK_DURATION
            preferences.edit().putLong(KEY_LOCK_UNTIL_TIME, lockUntil).apply()
        }
        
        // 如果有锁定时间且未到解锁时间，返回锁定状态
        if (lockUntil > 0 && SystemClock.elapsedRealtime() < lockUntil) {
            return true
        }
        
        // 如果已经过了锁定时间，重置计数
        if (lockUntil > 0) {
            resetFailedAttempts()
        }
        
        return false
    }
    
    fun getRemainingLockTime(): Long {
        val lockUntil = preferences.getLong(KEY_LOCK_UNTIL_TIME, 0)
        val remaining = lockUntil - SystemClock.elapsedRealtime()
        // Capped as in isLocked but not saved; with no lockout the stored 0 gives a negative
        // remainder, and 0 is returned.
        return if (remaining > 0) minOf(remaining, LOCK_DURATION) else 0
    }

    private fun hashPassword(password: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = digest.digest(password.toByteArray(Charsets.UTF_8))
            val hexString = StringBuilder()
            for (b in bytes) {
                // Masking with 0xff maps the signed byte to 0..255, and a single hex digit gets a
                // leading zero, e.g. byte 10 becomes "0a", so the result is 64 lowercase
                // characters.
                val hex = Integer.toHexString(0xff and b.toInt())
                if (hex.length == 1) hexString.append('0')
                hexString.append(hex)
            }
            hexString.toString()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    companion object {
        private const val PREF_NAME = "lock_screen_prefs"
        private const val KEY_PASSWORD = "password"
        private const val KEY_FAILED_ATTEMPTS = "failed_attempts"
        private const val KEY_LOCK_UNTIL_TIME = "lock_until_time"
        
        // 最大尝试次数和锁定时间（毫秒）
        private const val MAX_FAILED_ATTEMPTS = 5
        private val LOCK_DURATION = 30 * 1000L // 30秒
    }
}
