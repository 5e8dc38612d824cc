/*
 * Decides whether WebView navigations stay in the page or go to the external browser, and forwards
 * the data parameter of incoming xcsapp intents to the page's JavaScript. Payloads that arrive
 * before notifyInitFinish are queued. When the page becomes ready they are replayed through
 * setOpenDataFromOutside. Afterwards, the onCreate source uses that same call and every other
 * source uses callOpenDataHandle. The ready flag and the queue live in this object, so they are
 * shared across the whole process.
 */
package com.cyvizo.xcs.util.schema

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.webkit.WebView
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.IntentUtil

/**
 * Incoming xcsapp links are held in pendingPayloads until notifyInitFinish marks the page ready. After
 * that they are forwarded to the page's JavaScript.
 */
object SchemaHelper {

    /**
     * Never set back to false, so once the page is ready every later payload bypasses the queue.
     */
    private var isFinishInit: Boolean = false

    /**
     * Matched by plain string prefix against the raw URL; matching URLs are left for the WebView
     * to load.
     */
    private val whiteSchemaStartWithList: MutableList<String> = mutableListOf(
        "file:///",
    )

    private val pendingPayloads: MutableList<String> by lazy {
        ArrayList()
    }

    fun notifyInitFinish(webView: WebView?) {
        isFinishInit = true
        if(pendingPayloads.isNotEmpty()) {
            for (data in pendingPayloads) {
                // Replayed in arrival order, all through the first-load call, whatever source they
                // originally came from.
                handlerSchemaFirst(data, webView)
            }
            pendingPayloads.clear()
        }
    }

    fun handlerWebViewSchema(url: String?, activity: Activity?): Boolean {
        if (TextUtils.isEmpty(url)) return false

        return try {
            val uri = Uri.parse(url)
            // The prefix check covers both http and https. A null scheme fails it and falls
            // through to the allowlist.
            if (uri.scheme?.startsWith("http") == true) {
                false
            } else {
                for(schemaStartWith in whiteSchemaStartWithList) {
                    if(url?.startsWith(schemaStartWith) == true) {
                        return false
                    }
                }

                if (activity != null) {
                    IntentUtil.openBrowser(activity, url ?: "")
                }
                true
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            false
        }
    }

    fun onHandlerSchema(intent: Intent?, webView: WebView?, from: String) {
        intent?.data?.let {
            if((it.scheme) == "xcsapp") {
                // A missing data parameter is still delivered, as an empty string.
                val data = it.getQueryParameter("data") ?: ""

                XCSLog.e("mblock", "onHandlerSchema is invoke , from is $from , data is $data")

                if (!isFinishInit) {
                    pendingPayloads.add(data)
                } else if (from == "onCreate") {
                    handlerSchemaFirst(data, webView)
                } else {
                    realHandlerSchema(data, webView)
                }
            }
        }
    }

    private fun handlerSchemaFirst(data: String, webView: WebView?) {
        XCSLog.e("mblock", "realHandlerSchema is invoke , data is $data")

        // Posting runs the script on the WebView's UI thread. A null WebView drops the payload
        // silently.
        webView?.post {
            webView.evaluateJavascript("window.MeApi?.openFile?.setOpenDataFromOutside('${escapeJs(data)}');", null)
        }
    }

    private fun realHandlerSchema(data: String, webView: WebView?) {
        XCSLog.e("mblock", "realHandlerSchema is invoke , data is $data")

        webView?.post {
            webView.evaluateJavascript("window.MeApi?.openFile?.callOpenDataHandle('${escapeJs(data)}');", null)
        }
    }

    // Escapes data for use inside a single-quoted JavaScript string literal
    private fun escapeJs(data: String): String {
        // Backslashes must be doubled first, or the backslashes added by the later replacements
        // would be doubled too; "a'b" becomes "a\'b".
        return data.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }
}
