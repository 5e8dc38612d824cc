/*
 * Runs Sign in with Apple inside a full-screen dialog that hosts a WebView, and reports the
 * outcome through the callbacks stored by registerLoginEvent. startLogin builds the dialog from a
 * toolbar, a thin progress bar and a WebView that starts loading the authorization URL as soon as
 * it is created. When the page requests the redirect URI, the web client reads the page's HTML,
 * takes the id_token form input, reports success or failure, and then closes everything with
 * dialogDismiss. The back key and the toolbar's navigation button report a cancel with code 0
 * instead.
 */
package com.cyvizo.xcs.login

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.cyvizo.xcs.R
import org.apache.commons.text.StringEscapeUtils
import org.jsoup.Jsoup

class AppleLogin: ILogin {

    private var appleDialog: Dialog? = null
    private var webView: WebView? =null
    /**
     * Both callbacks start as no-ops, so a login started before registerLoginEvent runs to
     * completion but reports nothing.
     */
    private var onLoginSuccess: (SuccessResult) -> Unit = {}
    private var onLoginFail: (ErrorResult) -> Unit = {}

    override fun registerLoginEvent(
        activity: AppCompatActivity,
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit
    ) {
        this.onLoginSuccess = onLoginSuccess
        this.onLoginFail = onLoginFail
    }

    override fun startLogin(activity: AppCompatActivity) {
        val dialog = Dialog(activity)
        dialog.setContentView(getContentView(activity))
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        // Only ACTION_UP is handled, so a single back press, which also sends ACTION_DOWN, reports
        // the cancel once; returning true consumes the key so the dialog's own back handling does
        // not run as well.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && dialog.isShowing) {
                onLoginFail(ErrorResult(LoginType.APPLE, 0, "login cancel"))
                dialogDismiss()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
        dialog.show()
        // Stored so the cancel paths and the web client can close this dialog through
        // dialogDismiss.
        appleDialog = dialog
    }

    private fun getContentView(activity: AppCompatActivity): LinearLayout {
        val contentView = LinearLayout(activity)
        contentView.orientation = LinearLayout.VERTICAL
        val progressBar = createProgressBar(activity)
        // The WebView is kept in a field because dialogDismiss must destroy and detach it later.
        webView = createWebView(activity, progressBar)
        contentView.addView(createToolbar(activity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The height argument here is in pixels, so the bar is 6 pixels tall.
        contentView.addView(progressBar, ViewGroup.LayoutParams.MATCH_PARENT, 6)
        contentView.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return contentView
    }

    private fun createProgressBar(activity: AppCompatActivity): ProgressBar {
       return  ProgressBar(activity, null,
            android.R.attr.progressBarStyleHorizontal).apply {
           // Tints the progress bar white so it shows against the dialog's black background.
           progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
       }
    }

    private fun createWebView(activity: AppCompatActivity, progressBar: ProgressBar): WebView {
        return  WebView(activity).apply {
            setWebView(this, progressBar)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createToolbar(activity: AppCompatActivity): Toolbar {
        return  Toolbar(activity).apply {
            navigationIcon = ContextCompat.getDrawable(activity, R.drawable.icon_back)
            setNavigationOnClickListener {
                onLoginFail(ErrorResult(LoginType.APPLE, 0, "login cancel"))
                dialogDismiss()
            }
        }
    }

    private fun setWebView(webView: WebView, progressBar: ProgressBar) {
        webView.apply {
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            webChromeClient = getWebChromeClient(progressBar)
            webViewClient = getSignAppleWebClient()
            settings.javaScriptEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            loadUrl(getAppleUrl())
        }
    }

    /**
     * With response_mode form_post, Apple sends code and id_token as fields of a form posted to
     * the redirect URI, which is why the web client reads them from form inputs rather than from
     * the URL; the space in "code id_token" is percent-encoded by appendQueryParameter.
     */
    private fun getAppleUrl(): String {
        val baseUrl = LoginConfig.Apple.AUTH_URL
        return Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("response_type", "code id_token")
            .appendQueryParameter("client_id", LoginConfig.Apple.CLIENT_ID)
            .appendQueryParameter("redirect_uri", LoginConfig.Apple.REDIRECT_URI)
            .appendQueryParameter("scope", LoginConfig.Apple.SCOPE)
            .appendQueryParameter("response_mode", "form_post")
            .build()
            .toString()
    }

    private fun getWebChromeClient(progressBar: ProgressBar): WebChromeClient {
        return object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar.progress = newProgress
                // The bar is hidden at 100 and shown again whenever a later load reports less than
                // 100.
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                } else {
                    progressBar.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun getSignAppleWebClient(): WebViewClient {
        return object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // This is a substring test on the full URL, so the redirect URI still matches when
                // a query string is appended. Because this callback runs off the main thread, the
                // page read is posted to the WebView's thread.
                if (request?.url.toString().contains(LoginConfig.Apple.REDIRECT_URI) &&
                    view != null) {
                    view.post {
                        // The callback receives the HTML as a JSON-encoded string full of
                        // backslash escapes; unescapeEcmaScript turns it back into markup so that
                        // Jsoup sees real tags.
                        view.evaluateJavascript("document.getElementsByTagName('html')[0].innerHTML") {
                            val document =
                                Jsoup.parse(StringEscapeUtils.unescapeEcmaScript(it))
                            // Jsoup's attr returns an empty string when no element matches, so a
                            // missing input leads to the failure path in handleData.
                            val code = document?.select("form")?.select("input[name=code]")?.attr("value")
                            val idToken =
                                document?.select("form")?.select("input[name=id_token]")?.attr("value")
                            handleData(idToken)
                        }
                    }
                }
                // The request is only observed: the default response lets the WebView load the
                // page normally.
                return super.shouldInterceptRequest(view, request)
            }


            /**
             * A null or empty token reports code -1, "token not returned"; otherwise success
             * carries the configured client ID and the token. The dialog is closed in both cases.
             */
            private fun handleData(idToken: String?) {
                if (idToken.isNullOrEmpty()) {
                    onLoginFail(ErrorResult(LoginType.APPLE, -1, "token not returned"))
                } else {
                    onLoginSuccess(
                        SuccessResult(
                            LoginType.APPLE,
                            LoginConfig.Apple.CLIENT_ID,
                            idToken
                        )
                    )
                }
                dialogDismiss()
            }
        }
    }

    /**
     * Every step uses a safe call, so calling this before startLogin does nothing. It is also
     * callable from elsewhere in the module.
     */
    internal fun dialogDismiss() {
        webView?.destroy()
        (webView?.parent as? ViewGroup)?.removeView(webView)
        appleDialog?.dismiss()
    }
}
