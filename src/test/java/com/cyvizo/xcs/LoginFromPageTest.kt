/*
 * Sends the xnative openLogin request through AppHost for Google and Apple, then plays the
 * provider's side. For Google it answers the sign-in activity that was started for a result. For
 * Apple it works the dialog's WebView by passing it the redirect request and answering the script
 * the app evaluates. Each test ends by waiting for the page's response to the request id it
 * posted.
 */
package com.cyvizo.xcs

import android.app.Activity
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.cyvizo.xcs.login.LoginConfig
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** xnative openLogin from the page: the provider's flow starts, its answer reaches the page. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppHost.RecordingWebView::class])
class LoginFromPageTest {

    /**
     * Builds the request the page would post; the id is what host.reply matches on.
     */
    private fun openLogin(host: AppHost, id: Int, provider: String) =
        host.post("""{"id":$id,"client":"web","service":"xnative","method":"openLogin","params":["$provider"]}""")

    @Test
    fun googleSignInScreenIsAskedForAndItsCancelReachesThePageAsAnError() {
        val host = AppHost()
        openLogin(host, 4, "google")
        // The Google flow shows up as an activity started for a result.
        assertTrue(host.waitUntil { shadowOf(host.activity).peekNextStartedActivityForResult() != null })
        val started = shadowOf(host.activity).nextStartedActivityForResult
        // The class name is also the failure message, so a wrong screen reports which one started.
        assertTrue(started.intent.component!!.className, started.intent.component!!.className.contains("SignIn"))
        // The sign-in screen comes back without an account, as it does here without Play services.
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        // loginError answers with the provider's status as the message (and code 0, as the page expects).
        val reply = host.reply(4)
        // Only the start of the message is checked, which is where the provider's status text
        // begins.
        assertTrue(reply, reply.contains("\"message\":\"Status{statusCode"))
    }

    @Test
    fun appleSignInDialogLoadsTheAuthorizePageAndItsTokenReachesThePage() {
        val host = AppHost()
        openLogin(host, 5, "apple")
        // The Apple flow opens a dialog, not an activity.
        assertTrue(host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's WebView is found by walking its view tree.
        val webView = findWebView(dialog.window!!.decorView)!!
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url, url.startsWith(LoginConfig.Apple.AUTH_URL) && url.contains("response_mode=form_post"))
        // Apple posts the form to the redirect URI; the page's HTML then carries the id_token.
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
            // Only the URL and the POST method carry meaning in this request; the other members
            // are fixed values.
            override fun getUrl() = Uri.parse(LoginConfig.Apple.REDIRECT_URI)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "POST"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // The app then evaluates a script in the dialog's WebView, and its callback is answered by
        // hand. The value given is a JSON string literal, as evaluateJavascript hands results
        // back, with the HTML's quotes escaped and the token tok-1 inside.
        assertTrue(host.waitUntil { shadowOf(webView).lastEvaluatedJavascriptCallback != null })
        shadowOf(webView).lastEvaluatedJavascriptCallback
            .onReceiveValue("\"<body><form><input name=\\\"id_token\\\" value=\\\"tok-1\\\"></form></body>\"")
        val reply = host.reply(5)
        assertTrue(reply, reply.contains("\"code\":0") && reply.contains("tok-1"))
        // A successful login also dismisses the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun appleBackKeyReachesThePageAsACancel() {
        val host = AppHost()
        openLogin(host, 3, "apple")
        assertTrue(host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        // Only the key-up event of Back is sent to the dialog.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        val reply = host.reply(3)
        assertTrue(reply, reply.contains("login cancel"))
    }

    /**
     * Searches depth-first and returns the first WebView in child order, or null when the tree has
     * none.
     */
    private fun findWebView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }
}
