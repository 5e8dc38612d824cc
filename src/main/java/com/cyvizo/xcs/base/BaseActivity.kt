package com.cyvizo.xcs.base

import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Activities that host the page: they open external pages in the in-app browser
 * (fragment.WebViewFragment) and hand out the page's WebView.
 */
abstract class BaseActivity : AppCompatActivity() {

    open fun openWebInApp(url: String?, onWebViewInit: (WebView) -> Unit = {}, showHeader: Boolean = true) {
    }

    abstract fun getWebView(): WebView
}
