/*
 * Drives Sign in with Apple inside a full-screen dialog that hosts a WebView. startLogin builds
 * the dialog from a toolbar, a thin progress bar and a WebView loading the authorize URL; the
 * WebView client watches for the request to the callback URL, reads the posted form from the
 * rendered page and reports the id_token through the registered callbacks. The back key, the
 * toolbar back button and the result path all end in dialogDismiss, which tears down the WebView
 * and closes the dialog. registerLoginEvent should be called before startLogin, or the default
 * no-op callbacks receive the result.
 */
package com.cyvizo.mbservice.login

import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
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

class AppleLogin : ILogin {

    private var appleDialog: Dialog? = null

    private var webView: WebView? = null

    /**
     * Default is a no-op until registerLoginEvent replaces it; the same holds for onLoginFail.
     */
    var onLoginSuccess: (SuccessResult) -> Unit = {}

    var onLoginFail: (ErrorResult) -> Unit = {}

    override fun registerLoginEvent(
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit
    ) {
        this.onLoginSuccess = onLoginSuccess
        this.onLoginFail = onLoginFail
    }

    override fun startLogin(activity: AppCompatActivity) {
        val appleDialog = Dialog(activity).apply {
            setContentView(getContentView(activity))
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
            setOnKeyListener { dialog, keyCode, event ->
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event?.action == KeyEvent.ACTION_UP) && this.isShowing) {
                    onLoginFail.invoke(ErrorResult(LoginType.APPLE, code = 0, error = "login cancel"))
                    dialogDismiss()
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false
            }
            show()
        }
        // Kept so dialogDismiss can close the dialog later from the toolbar or WebView callbacks.
        this.appleDialog = appleDialog
    }


    private fun getContentView(activity: AppCompatActivity): View {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val progressBar = createProgressBar(activity)
            val view = createWebView(activity, progressBar)
            webView = view
            addView(createToolbar(activity), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // The height of 6 is in pixels, giving a thin bar between the toolbar and the page.
            addView(progressBar, LinearLayout.LayoutParams.MATCH_PARENT, 6)
            addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        }
    }

    private fun createProgressBar(activity: AppCompatActivity): ProgressBar {
        return ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
    }

    private fun createWebView(activity: AppCompatActivity, progressBar: ProgressBar): WebView {
        return WebView(activity).apply {
            setWebView(this, progressBar)
        }
    }

    private fun createToolbar(activity: AppCompatActivity): Toolbar {
        return Toolbar(activity).apply {
            setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.icon_back))
            setNavigationOnClickListener {
                onLoginFail.invoke(ErrorResult(LoginType.APPLE, code = 0, error = "login cancel"))
                dialogDismiss()
            }
        }
    }

    private fun setWebView(webView: WebView, progressBar: ProgressBar) {
        webView.apply {
            setVerticalScrollBarEnabled(false)
            setHorizontalScrollBarEnabled(false)
            // The chrome client drives the progress bar, while the view client watches for the
            // callback request.
            webChromeClient = getWebChromeClient(progressBar)
            webViewClient = getSignAppleWebClient()
            // JavaScript is needed by the sign-in page and by the evaluateJavascript call that
            // reads the callback HTML.
            settings.javaScriptEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            loadUrl(getAppleUrl())
        }
    }

    private fun getAppleUrl(): String {
        // With response_mode form_post, Apple posts code and id_token to redirect_uri, so the
        // tokens arrive as form fields on the callback page rather than in the URL.
        return Uri.parse("https://appleid.apple.com/auth/authorize")
            .buildUpon()
            .appendQueryParameter("response_type", "code id_token")
            .appendQueryParameter("client_id", "passport-api.vendor.example")
            .appendQueryParameter("redirect_uri", "https://passport-api.vendor.example/v1/oauth/apple/callback")
            .appendQueryParameter("scope", "name email")
            .appendQueryParameter("response_mode", "form_post")
            .build()
            .toString()
    }

    private fun getWebChromeClient(progressBar: ProgressBar): WebChromeClient {
        return object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar.setProgress(newProgress)
                // The bar hides once progress reaches 100 and shows again for any later load below
                // 100.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE)
                } else {
                    progressBar.setVisibility(View.VISIBLE)
                }
            }
        }
    }

    private fun getSignAppleWebClient(): WebViewClient {
        return object : WebViewClient() {
            /**
             * This runs on a WebView background thread; it only watches the URL and still returns
             * the default response, so the callback page loads normally.
             */
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // The callback page posts the form with the tokens; read them from the rendered HTML
                if (request?.url.toString().contains("https://passport-api.vendor.example/v1/oauth/apple/callback") && view != null) {
                    // WebView methods must run on its UI thread, hence the post before
                    // evaluateJavascript.
                    view.post {
                        view.evaluateJavascript("document.getElementsByTagName('html')[0].innerHTML") {
                            // evaluateJavascript hands back the result as a JSON-encoded string
                            // literal with escaped quotes and newlines, so it is unescaped before
                            // Jsoup parses it; the selectors then take the value attribute of the
                            // inputs named code and id_token inside the form.
                            val html = StringEscapeUtils.unescapeEcmaScript(it)
                            val document = Jsoup.parse(html)
                            val authorizationCode = document?.select("form")?.select("input[name=code]")?.attr("value")
                            val idToken = document?.select("form")?.select("input[name=id_token]")?.attr("value")
                            handleData(idToken)
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }

            private fun handleData(idToken: String?) {
                // A missing or empty id_token, e.g. when no matching input is found, is reported
                // as failure code -1; in both branches the dialog is closed afterwards.
                if (idToken.isNullOrEmpty()) {
                    onLoginFail.invoke(ErrorResult(LoginType.APPLE, code = -1, error = "token not returned"))
                } else {
                    // The token passed on is the id_token, and domain is a fixed string.
                    onLoginSuccess.invoke(SuccessResult(LoginType.APPLE, domain = "passport-api.vendor.example", token = idToken))
                }
                dialogDismiss()
            }
        }
    }

    /**
     * Destroys the WebView before detaching it from its parent, then dismisses the dialog; fields
     * still null are skipped.
     */
    internal fun dialogDismiss() {
        webView?.apply {
            destroy()
            (parent as? ViewGroup)?.removeView(this)
        }
        appleDialog?.dismiss()
    }

}
