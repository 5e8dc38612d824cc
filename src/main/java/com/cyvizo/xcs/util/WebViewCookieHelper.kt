/*
 * Registers a JavaScript bridge named "updateToken" on the SSO WebView and reads the optional
 * "token" and "url" fields from each JSON message the page posts. A missing or empty token clears
 * all cookies. Otherwise a utoken cookie that expires seven days out is set through CookieManager
 * and also written into the device page's document. All cookie work is posted to the SSO WebView's
 * thread and ends with flush.
 */
package com.cyvizo.xcs.util

import android.annotation.SuppressLint
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

object WebViewCookieHelper {
    //webView为sso页面的webview，mainWebView为设备页面注入到的webview
    fun setWebView(webView: WebView, mainWebView: WebView) {
        webView.addJavascriptInterface(
            object {
                @JavascriptInterface
                @SuppressLint("JavascriptInterface")
                fun postMessage(data: String) {
                    // Malformed JSON throws here. The exception is caught and printed, so the
                    // JavaScript caller never sees an error.
                    try {
                        val jsonObject = JSONObject(data)

                        val token = if (jsonObject.has("token")) {
                            jsonObject.getString("token")
                        } else {
                            ""
                        }

                        val url = if (jsonObject.has("url")) {
                            jsonObject.getString("url")
                        } else {
                            ""
                        }

                        // An absent key and an empty value both reach this branch, which removes
                        // every cookie, not only utoken.
                        if (TextUtils.isEmpty(token)) {
                            CookieManager.getInstance().removeAllCookies {
                                println(it)
                            }
                            return
                        }

                        // For token "abc" this builds "utoken=abc; expires=<now plus 7 days>;
                        // path=/;SameSite=None;Secure;". An empty url is still passed on as the
                        // domain.
                        syncCookie(webView, mainWebView, url, "utoken=$token; expires=${getAddDayTime(7)}; path=/;SameSite=None;Secure;")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            },
            "updateToken"
        )
    }


    /**
     * 设置cookie到webview中
     *
     * @param webView
     * @param mainWebView
     * @param domain
     * @param cookie
     */
    private fun syncCookie(webView: WebView, mainWebView: WebView, domain: String, cookie: String) {
        // Posting moves the CookieManager and evaluateJavascript calls off the JavaScript bridge
        // thread and onto the view's thread.
        webView.post {
            val instance = CookieManager.getInstance()
            instance.setAcceptCookie(true)
            instance.setCookie(domain, cookie)
            if (!webView.url.toString().startsWith("http://")) {
                instance.setCookie(mainWebView.url, cookie)
                instance.setCookie("https://app.example", cookie)
            }

            // 以JS字符串字面量形式写入，避免cookie内容破坏脚本
            mainWebView.evaluateJavascript("document.cookie=${JSONObject.quote(cookie)};", null)

            // Flushes the cookies to persistent storage so they are not held only in memory.
            instance.flush()
        }
    }


    /**
     * Adds addDay days to the current time. It returns Date.toString text, which uses the default
     * time zone.
     */
    private fun getAddDayTime(addDay: Int): String {
        val date = Date()
        //gc负责数字化日期
        val gc = GregorianCalendar()
        gc.time = date
        //设置时间加上指定天数
        gc.add(Calendar.DATE, addDay)
        return gc.time.toString()
    }

}
