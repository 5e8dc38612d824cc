/*
 * Connects, in debug builds only, to a WebSocket on localhost at USB_WS_PORT and gates the WebView
 * on that connection. The companion register checks a stored flag and builds the client, whose
 * init opens the socket. After that, the listener's callbacks drive everything. A failure with no
 * message dims the WebView, turns off JavaScript and blocks touches, and a successful open undoes
 * this. Each failure schedules a reconnect on the WebView's handler until the attempt limit is
 * reached.
 */
package com.cyvizo.xcs.usb

import android.content.Context
import android.webkit.WebView
import android.widget.Toast
import com.cyvizo.xcs.common.XCSContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class XCSAdbClient private constructor(private val webView: WebView) {

    private var reconnectAttempt = 0
    private var TAG: String = "XCSUsbClient "
    /**
     * 60 * 30 = 1800 attempts, which at the 2000 ms delay allows about one hour of retrying.
     */
    private val maxReconnectAttempts: Int = 60 * 30
    private val reconnectDelay: Long = 2000 // 2秒

    private val client: OkHttpClient = OkHttpClient()
    private val request: Request = Request.Builder().url("ws://localhost:${USB_WS_PORT}").build()
    private var webSocketListener: WebSocketListener
    private var ws: WebSocket

    companion object {
        fun register(context: Context, webView: WebView) {
            // The flag is cleared before the client is built, so one set flag yields a client on
            // the next debug launch only.
            val sharedPreferences = context.getSharedPreferences("test", Context.MODE_PRIVATE)
            var isUSB = sharedPreferences.getBoolean("usb-debug", false)
            if (XCSContext.isDebug && isUSB) {
                sharedPreferences.edit().putBoolean("usb-debug", false).apply()
                XCSAdbClient(webView)
            }
        }
    }

    init {
        // The listener is built before ws is assigned because its failure handler passes
        // webSocketListener back into newWebSocket to reconnect.
        webSocketListener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                println("${TAG}WebSocket opened")
                handleUsbConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                println("${TAG}onMessage: $text")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                println("${TAG}onFailure: ${t.message}")
                // Only a failure without a message counts as a USB disconnect; any other failure
                // just retries.
                if (t.message == null) {
                    handleUsbDisconnected()
                }
                if (reconnectAttempt < maxReconnectAttempts) {
                    reconnectAttempt++
                    webView.postDelayed({
                        println("${TAG}Attempting to reconnect $reconnectAttempt")
                        ws = client.newWebSocket(request, webSocketListener)
                    }, reconnectDelay)
                } else {
                    println("${TAG}Max reconnect attempts reached")
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                println("${TAG}onClosed: $reason")
            }
        }

        ws = client.newWebSocket(request, webSocketListener)
    }

    private fun handleUsbConnected() {
        // Socket callbacks arrive on OkHttp's threads, so UI changes are posted to the WebView.
        webView.post {
            webView.settings.javaScriptEnabled = true
            webView.alpha = 1.0f
            webView.setOnTouchListener(null)
            Toast.makeText(webView.context, "XCS USB服务开启成功", Toast.LENGTH_LONG).show()
        }
    }

    private fun handleUsbDisconnected() {
        webView.post {
            webView.settings.javaScriptEnabled = false
            webView.alpha = 0.5f
            var toastShown = false
            // Returning true consumes every touch while disconnected. The hint toast shows at most
            // once per 5000 ms, because toastShown is cleared by a delayed post.
            webView.setOnTouchListener { _, _ ->
                if (!toastShown) {
                    webView.postDelayed({
                        toastShown = false
                    }, 5000)
                    Toast.makeText(
                        webView.context,
                        "请连接USB，开启XCS USB服务后方可操作",
                        Toast.LENGTH_LONG
                    ).show()
                    toastShown = true
                }
                true
            }
            Toast.makeText(webView.context, "XCS USB服务断开", Toast.LENGTH_LONG).show()
        }
    }
}
