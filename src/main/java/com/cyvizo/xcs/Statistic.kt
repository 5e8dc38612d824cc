/*
 * Process-wide holder for a page timer and two SharedPreferences flags: a web crash marker, which
 * reportWebCrash passes to the page once and then clears, and an app reviews state.
 */
package com.cyvizo.xcs

import android.content.Context
import android.webkit.WebView

import com.cyvizo.xcs.util.SPUtil

object Statistic {
    var isBack = false
    private var opentime = 0L
    fun resumePage() {
        opentime = System.currentTimeMillis()
    }

    /**
     * Whole seconds since the last resumePage, so 2500 ms gives 2; before any resumePage call it
     * counts from epoch time 0.
     */
    val usedTime: Long
        get() = (System.currentTimeMillis() - opentime) / 1000


    fun saveWebCrash(context: Context) {
        SPUtil.getInstance(context).save("web_crash", true)
    }

    fun reportWebCrash(context: Context, webView: WebView) {
        val crash = SPUtil.getInstance(context).getBoolean("web_crash", false)
        if (crash) {
            webView.evaluateJavascript("window.openApi.onWebTerminated()", null)
            SPUtil.getInstance(context).save("web_crash", false)
        }
    }

    fun saveAppReviewsState(context: Context) {
        SPUtil.getInstance(context).save("app_reviews_state", true)
    }

    fun getAppReviewsState(context: Context): Boolean {
        return SPUtil.getInstance(context).getBoolean("app_reviews_state", false)
    }

}
