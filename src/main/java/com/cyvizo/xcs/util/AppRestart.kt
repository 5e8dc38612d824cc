/*
 * Restarts the app by launching an activity in a cleared task and then finishing the caller and
 * killing the current process. Each public method is one strategy, and they fall back onto each
 * other. The delayed restart falls back to restartApp. gracefulRestart saves a few preference
 * values, then calls restartApp, and uses forceRestartApp if that throws. forceRestartApp ends
 * with a bare process kill when its launch fails. Every strategy ends its process through
 * finishAndKillProcess or killProcessOnly.
 */
package com.cyvizo.xcs.util

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.cyvizo.xcs.NewMainActivity
import com.cyvizo.xcs.logging.XCSLog

/**
 * 可靠的应用重启工具类
 * 提供多种重启方式，确保App能够干净地重启
 */
class AppRestart {

    /**
     * 方式1：直接启动Activity后结束进程
     */
    fun restartApp(act: Activity) {
        try {
            // 创建启动Activity的Intent
            val intent = Intent(act, NewMainActivity::class.java).apply {
                // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with NEW_TASK; together they
                // clear the existing task so NewMainActivity becomes the root of a fresh one.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra("is_restart", true) // 标记这是重启
            }

            // 启动新Activity
            act.startActivity(intent)

            // 结束当前进程
            finishAndKillProcess(act)

            XCSLog.e("AppRestart", "应用重启成功")
        } catch (e: Exception) {
            XCSLog.e("AppRestart", "应用重启失败", e)
        }
    }

    /**
     * 方式2：使用系统启动器Intent（备用方案）
     */
    fun restartAppWithSystemIntent(act: Activity) {
        try {
            // 获取系统启动器Intent
            val intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                // setPackage limits resolution to this app's own launcher activity; if none
                // resolves, startActivity throws and the catch only logs, leaving the process
                // running.
                setPackage(act.packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }

            act.startActivity(intent)
            finishAndKillProcess(act)
        } catch (e: Exception) {
            XCSLog.e("AppRestart", "系统Intent重启失败", e)
        }
    }

    /**
     * 方式3：延迟重启（适用于需要等待资源清理的场景）
     */
    fun restartAppWithDelay(act: Activity, delayMillis: Long = 100) {
        try {
            val intent = Intent(act, NewMainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra("is_restart", true)
            }

            // 使用AlarmManager延迟启动
            val pendingIntent = PendingIntent.getActivity(
                act, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The pending intent above uses request code 0 with FLAG_UPDATE_CURRENT, so it reuses
            // any matching pending intent and replaces its extras; FLAG_IMMUTABLE is required for
            // pending intents on Android 12 and later.
            val alarmManager = act.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Android 12+ 需要使用新的API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Without the exact-alarm permission, the exact call would throw
                // SecurityException, so the inexact set is used instead and may fire later than
                // requested.
                if (alarmManager.canScheduleExactAlarms()) {
                    // RTC uses wall-clock time and does not wake the device. With the default 100
                    // ms, the alarm fires at now + 100 ms, normally after the kill below, so
                    // NewMainActivity starts in a new process.
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC,
                        System.currentTimeMillis() + delayMillis,
                        pendingIntent
                    )
                } else {
                    // 如果没有精确闹钟权限，使用普通闹钟
                    alarmManager.set(
                        AlarmManager.RTC,
                        System.currentTimeMillis() + delayMillis,
                        pendingIntent
                    )
                }
            } else {
                // Before Android 12, exact alarms need no permission check.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC,
                    System.currentTimeMillis() + delayMillis,
                    pendingIntent
                )
            }

            // 结束当前进程
            finishAndKillProcess(act)
        } catch (e: SecurityException) {
            // A refused alarm falls back to an immediate restart instead of leaving the app
            // closed.
            XCSLog.e("AppRestart", "延迟重启失败 - 权限问题", e)
            // 降级到立即重启
            restartApp(act)
        } catch (e: Exception) {
            XCSLog.e("AppRestart", "延迟重启失败", e)
            restartApp(act)
        }
    }

    /**
     * 方式4：强制重启（清除所有任务栈）
     */
    fun forceRestartApp(act: Activity) {
        try {
            val intent = Intent(act, NewMainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra("is_restart", true)
                // 记录重启时间
                putExtra("restart_time", System.currentTimeMillis())
            }

            act.startActivity(intent)
            finishAndKillProcess(act)
        } catch (e: Exception) {
            // If the launch fails, the process is still killed without any relaunch, so the app
            // simply closes.
            XCSLog.e("AppRestart", "强制重启失败", e)
            // 最后的备用方案：直接杀死进程
            killProcessOnly(act)
        }
    }

    /**
     * 方式5：优雅重启（保存状态后重启）
     */
    fun gracefulRestart(act: Activity) {
        // saveCurrentState catches its own errors, so a failed save still goes on to the restart.
        try {
            // 保存重要状态
            saveCurrentState(act)

            // 执行重启
            restartApp(act)
        } catch (e: Exception) {
            XCSLog.e("AppRestart", "优雅重启失败", e)
            forceRestartApp(act)
        }
    }

    /**
     * 保存当前状态（如需要）
     */
    private fun saveCurrentState(act: Activity) {
        // 可以保存一些重要状态到SharedPreferences
        try {
            // Records the restart time, the calling activity's simple class name and an
            // is_restarting flag under restart_state.
            act.getSharedPreferences("restart_state", Context.MODE_PRIVATE).edit().apply {
                putLong("last_restart_time", System.currentTimeMillis())
                putString("last_activity", act.javaClass.simpleName)
                putBoolean("is_restarting", true)
                // Written at once: restartApp kills the process right after.
                commit()
            }
            XCSLog.i("AppRestart", "状态保存成功")
        } catch (e: Exception) {
            XCSLog.e("AppRestart", "保存状态失败", e)
        }
    }

    /**
     * 结束Activity并杀死进程
     */
    private fun finishAndKillProcess(act: Activity) {
        // killProcess normally ends the process at once; System.exit is a second attempt if it
        // returns, and killProcessOnly repeats both if either step throws.
        try {
            // 结束当前Activity
            act.finish()

            // 杀死当前进程
            android.os.Process.killProcess(android.os.Process.myPid())

            // 退出JVM
            System.exit(0)
        } catch (e: Exception) {
            XCSLog.e("AppRestart", "结束进程失败", e)
            // 备用方案
            killProcessOnly(act)
        }
    }

    /**
     * 只杀死进程，不结束Activity
     */
    private fun killProcessOnly(act: Activity) {
        // Used when launching or finishing has failed; it does not relaunch anything.
        try {
            android.os.Process.killProcess(android.os.Process.myPid())
            System.exit(0)
        } catch (e: Exception) {
            XCSLog.e("AppRestart", "杀死进程失败", e)
        }
    }
}
