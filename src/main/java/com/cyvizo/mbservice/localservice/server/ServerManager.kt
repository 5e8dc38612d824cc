package com.cyvizo.mbservice.localservice.server

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import androidx.core.content.ContextCompat

/**
 * Links an Activity to LiveService: binds the service and passes the service's start broadcast,
 * carrying the port, to callBack, and the server's state to callServiceStatus.
 */
class ServerManager(
    private val activity: Activity,
    private val callBack: (Any) -> Unit,
    private val callServiceStatus: (Boolean) -> Unit
) : BroadcastReceiver() {

    companion object {
        // Its own action, so the xcs web server's broadcasts do not reach this manager.
        private const val ACTION = "com.cyvizo.mbservice.localservice.receiver"
        private const val CMD_KEY = "CMD_KEY"
        private const val MESSAGE_KEY = "MESSAGE_KEY"

        private const val CMD_VALUE_START = 1
        private const val CMD_VALUE_ERROR = 2
        private const val CMD_VALUE_STOP = 4

        fun onServerStart(context: Context, port: String) {
            sendBroadcast(context, CMD_VALUE_START, port)
        }

        fun onServerError(context: Context, message: String?) {
            sendBroadcast(context, CMD_VALUE_ERROR, message)
        }

        fun onServerStop(context: Context) {
            sendBroadcast(context, CMD_VALUE_STOP, null)
        }

        private fun sendBroadcast(context: Context, cmd: Int, message: String?) {
            val intent = Intent(ACTION)
            intent.setPackage(context.packageName)
            intent.putExtra(CMD_KEY, cmd)
            intent.putExtra(MESSAGE_KEY, message)
            context.sendBroadcast(intent)
        }
    }

    private val serviceIntent = Intent(activity, LiveService::class.java)

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

        override fun onServiceDisconnected(name: ComponentName?) {
            callServiceStatus(false)
        }
    }

    fun register() {
        ContextCompat.registerReceiver(
            activity, this, IntentFilter(ACTION), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    fun unRegister() {
        activity.unregisterReceiver(this)
    }

    /**
     * LiveService looks for a free port when it is bound and starts the server there.
     */
    fun startServer() {
        activity.runOnUiThread {
            activity.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Unbinding destroys the service, which shuts the server down.
     */
    fun stopServer() {
        activity.unbindService(conn)
        callServiceStatus(false)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (ACTION != intent.action) return
        when (intent.getIntExtra(CMD_KEY, 0)) {
            CMD_VALUE_START -> {
                callServiceStatus(true)
                callBack(intent.getStringExtra(MESSAGE_KEY)!!.toInt())
            }
            CMD_VALUE_ERROR, CMD_VALUE_STOP -> callServiceStatus(false)
        }
    }
}
