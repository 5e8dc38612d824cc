/*
 * Runs a local AndServer web server inside a bound Android service. Binding starts a background
 * thread that scans upward from port 12321 for a free port, then hands off to the main thread to
 * build the server and, in a later posted step, start it. Server lifecycle events are forwarded to
 * ServerManager, and onDestroy shuts the server down.
 */
package com.cyvizo.mbservice.localservice.server

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.yanzhenjie.andserver.AndServer
import com.yanzhenjie.andserver.Server
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

class LiveService : Service() {

    /**
     * Starting port for the scan; the onBind thread increments it in place, so it ends up as the
     * port the server is built on.
     */
    private var webPort = 12321
    private var mServer: Server? = null
    private val handler = Handler(Looper.getMainLooper()) // 主线程的 Handler

    /**
     * A successful connect to the local host address means something already listens there, so the
     * port counts as taken; any IOException, such as a refused connection, counts it as free.
     */
    private fun isPortAvailable(port: Int): Boolean {
        return try {

            val address = InetAddress.getLocalHost()
            val socket = Socket(address, port)
            println("本机已经使用了端口：$port")
            socket.close()
            false
        } catch (e: IOException) {

            e.printStackTrace()
            true
        }
    }


    override fun onBind(intent: Intent): IBinder {

        // The scan runs off the main thread because each probe is a blocking socket connect; e.g.
        // with 12321 and 12322 taken, the server is built on 12323.
        Thread {
            while (true) {
                if (webPort >= Int.MAX_VALUE) {
                    break
                }

                if (isPortAvailable(webPort)) {
                    // 在主线程中启动服务
                    handler.post {
                        startWebServer(webPort)
                    }
                    break
                } else {
                    webPort += 1
                }
            }
        }.start()



        // Returned at once, before the scan finishes, so a client may reach the service while
        // mServer is still null.
        return LiveBinder() // 创建一个 Binder 实例供客户端使用
    }


    private fun startWebServer(port: Int) {
        mServer = AndServer.webServer(this)
                .port(port)
                .timeout(10, TimeUnit.SECONDS)
                .listener(object : Server.ServerListener {
                    override fun onStarted() {

                        // Start Success.
                        try {

                            ServerManager.onServerStart(this@LiveService, port.toString())

                        }catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                    override fun onStopped() {
                        // Stop succeed.
                        ServerManager.onServerStop(this@LiveService)
                    }

                    override fun onException(e: Exception) {
                        // Start/Stop Exception.
                        e.printStackTrace()

                        ServerManager.onServerError(this@LiveService, e.message)
                    }
                })
                .build()



        // Startup is posted as a separate main-thread message, so it runs only after this method
        // has returned and mServer is assigned.
        handler.post {
            startServer()
        }
    }

    override fun onDestroy() {
        mServer?.shutdown()
    }


    override fun onCreate() {
    }


    private fun startServer() {
        mServer?.startup()
    }


    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    inner class LiveBinder : Binder() {
        fun getService(): LiveService {
            return this@LiveService
        }
    }

}
