/*
 * Forwards tracking events into a web view's page: send wraps the name and data, serializes them
 * to JSON with Gson and runs script on the view's thread. setWebView must be called first, since
 * the lateinit view otherwise throws on send.
 */
package com.cyvizo.xcs.events

import android.webkit.WebView
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.WebResult

class SensorsTrack private constructor() {
    private lateinit var webView: WebView

    fun setWebView(v: WebView) {
        webView = v
    }

    fun send(eventName: String, data: Any?) {
        val event = MBEvent("xcsSensorsTrack", eventName, data)
        this.send(event)
    }

    private fun send(data: MBEvent) {
        val result = WebResult("event", data)
        val resultString = Gson().toJson(result)
        webView.post {
            // The same JSON goes to every frame by postMessage and to the page's native callback.
            val javascript = """for (let i = 0; i < window.frames.length; i++) {
const iframeWindow = window.frames[i];
iframeWindow.postMessage({ 'from': 'app', 'resultData': $resultString }, '*');
}
window.openApi.linkNativeCallBack($resultString)"""
            webView.evaluateJavascript(javascript, null)
        }
    }


    companion object {
        val instance: SensorsTrack by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            SensorsTrack()
        }
    }
}
