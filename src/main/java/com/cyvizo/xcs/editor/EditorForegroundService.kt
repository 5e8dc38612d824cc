/*
 * Foreground service that shows an ongoing, low-importance notification; tapping the notification
 * opens EditorActivity. The channel is created in onCreate, and startForeground runs on every
 * start command. The service returns START_STICKY and cannot be bound.
 */
package com.cyvizo.xcs.editor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.cyvizo.xcs.R

class EditorForegroundService : Service() {
    companion object {
        /**
         * The same id is used on every startForeground call, so repeated starts update a single
         * notification.
         */
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "editor_service_channel"
    }

    private val handle = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        showLoopLog()
    }

    /**
     * Reposts itself every 1000 ms on the main looper until onDestroy removes all callbacks.
     */
    private fun showLoopLog() {
        handle.postDelayed({
            showLoopLog()
        }, 1000)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 设置为前台服务，提高进程优先级
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                createNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIFICATION_ID, createNotification())
        }

        // START_STICKY: 服务被杀后会尝试重新创建
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handle.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW makes the notification silent; creating a channel again with an existing
        // id only updates its name and description.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "编辑器服务",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "保持编辑器进程存活"
            setShowBadge(false)
        }

        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        val intent = Intent(this, EditorActivity::class.java)
        // The intent carries no "type" extra, so a newly created EditorActivity reads -1 and opens
        // NewMainActivity. FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("编辑器运行中")
            .setContentText("编辑器进程保持活跃")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
