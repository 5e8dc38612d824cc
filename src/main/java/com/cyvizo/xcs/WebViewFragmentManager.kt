/*
 * Keeps one MainWebViewFragment per page name in fragmentMap, and adds, removes or reloads these
 * fragments in the host activity's containers. Page names become file URLs under ExtResHelper's
 * app path, except local debug URLs, which load as given. editor.html and screen_save.html start
 * their own activities instead of fragments. Callers remove pages with popWebView or deleteWebView
 * using the same name they were shown with, and getMainFragment reads the entry stored for the
 * main page.
 */
package com.cyvizo.xcs

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

import com.cyvizo.xcs.editor.EditorPageHelper
import com.cyvizo.xcs.fragment.MainWebViewFragment
import com.cyvizo.xcs.screen.ScreenActivity
import com.cyvizo.xcs.usb.isUsbDebug
import com.cyvizo.xcs.usb.usbDebugUrl
import com.cyvizo.xcs.util.ExtResHelper
import com.cyvizo.xcs.util.debug.DebugHelper

object WebViewFragmentManager {

    private const val TAG = "WebViewFragmentManager"
    /**
     * Keyed by the relative page name, not the full URL; entries are removed only by popWebView or
     * deleteWebView.
     */
    private val fragmentMap = mutableMapOf<String, MainWebViewFragment>()
    /**
     * Passed as the data extra when screen_save.html starts ScreenActivity, so it must be set
     * before that call.
     */
    var screenInfoData: String = ""

    fun showWebView(url: String, activity: AppCompatActivity) {
        val isLocalDebug = DebugHelper.isLocalDebug(url)
        val realUrl = if (isLocalDebug) url else
            "file://${ExtResHelper.getAppMainPath(activity)}/${url}"

        Log.d(TAG, "showWebView: url = $url, realUrl = $realUrl, fragmentMap: ${fragmentMap[url]}")
        if (url == "editor.html") {
            //start editor activity
            EditorPageHelper.startEditorActivity(activity)
            return
        }

        if (url == "screen_save.html") {
            println("start screen save")
            try {
                //start screen activity
                val intent = Intent(activity, ScreenActivity::class.java)
                intent.putExtra("data", screenInfoData)
                activity.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return
        }

        // A page already in the map is not added again, so a repeat call leaves the existing
        // fragment in place.
        if (fragmentMap[url] != null) {
            return
        }

        val fragment = MainWebViewFragment.newInstance(realUrl, url)
        fragmentMap[url] = fragment
        // index.html and local debug pages fill the main container, and every other page goes to
        // fragmentFl.
        val containerId =
            if (url == "index.html" || isLocalDebug) R.id.mainFragmentFl else R.id.fragmentFl
        try {
            // The page name is also the fragment tag, which popWebView uses to find
            // screen_save.html when the map has no entry.
            activity.supportFragmentManager.beginTransaction()
                .add(containerId, fragment, url).commitAllowingStateLoss()
        } catch (e: Exception) {
            Log.d(TAG, "showWebView: ${e.message}")
        }
    }

    /**
     * Asks the editor fragment's page to run setInitData and repeats the call every 600 ms until
     * the script returns "1"; if the page has not finished loading, even the first attempt is
     * delayed 600 ms.
     */
    private fun showEditorPage(url: String, activity: AppCompatActivity) {
        val editorWebViewFragment =
            activity.supportFragmentManager.findFragmentById(R.id.editorWebViewFl)
        println("editorWebViewFragment = $editorWebViewFragment")
        if (editorWebViewFragment != null) {
            editorWebViewFragment as MainWebViewFragment
            if (editorWebViewFragment.isWebPageFinish) {
                editorWebViewFragment.webView.evaluateJavascript("window.openApi.setInitData()") {
                    println("setInitData it -1 = $it")
                    if (it != "1") {
                        activity.window.decorView.postDelayed({
                            println("setInitData it -1 retry")
                            showEditorPage(url, activity)
                        }, 600)
                    }
                }
            } else {
                activity.window.decorView.postDelayed({
                    editorWebViewFragment.webView.evaluateJavascript("window.openApi.setInitData()") {
                        println("setInitData it 0 retry$it")
                        if (it != "1") {
                            println("setInitData it 1 retry")
                            showEditorPage(url, activity)
                        }
                    }
                }, 600)
            }
        }

    }

    fun showDialogWebView(url: String, activity: AppCompatActivity) {
        val realUrl = "file://${ExtResHelper.getAppMainPath(activity)}/${url}"
        val fragment = MainWebViewFragment.newInstance(realUrl, url)
        // Unlike showWebView, this has no duplicate check or tag, and it replaces any map entry
        // with the same name.
        fragmentMap[url] = fragment
        activity.supportFragmentManager.beginTransaction().add(R.id.dialogWebViewFl, fragment)
            .commitAllowingStateLoss()
    }

    fun popWebView(url: String, activity: AppCompatActivity) {
        if (url.contains("editor.html")) {
            // An editor URL carrying ?isFinish=1 returns to NewMainActivity, and any other editor
            // URL shows the editor activity again.
            if (url.contains("?isFinish=1")) {
                activity.startActivity(Intent(activity, NewMainActivity::class.java))
            } else {
                EditorPageHelper.showEditorActivity(activity, 3)
            }
            return
        }

        // screen_save 页面不在 fragmentMap 中时，按 tag 查找
        var fragment: MainWebViewFragment? = fragmentMap[url]
        if (fragment == null && url == "screen_save.html") {
            fragment = activity.supportFragmentManager.findFragmentByTag(url) as MainWebViewFragment?
        }
        fragment?.let {
            activity.supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            fragmentMap.remove(url)
        }


    }

    fun deleteWebView(url: String, activity: AppCompatActivity) {
        fragmentMap[url]?.let {
            activity.supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            fragmentMap.remove(url)
        }
        if (url == "editor.html") {
            // The editor container is hidden and given a fresh editor.html fragment, which is
            // placed with replace and is not recorded in fragmentMap.
            activity.findViewById<ViewGroup>(R.id.editorWebViewFl).visibility = View.GONE

            println("weihu init editor webview")
            val fileUrl =
                "file://${ExtResHelper.getAppMainPath(activity)}/editor.html"
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.editorWebViewFl,
                    MainWebViewFragment.newInstance(
                        fileUrl,
                        "editor.html"
                    )
                )
                .commitAllowingStateLoss()
        }
    }

    /**
     * Throws from !! if the main page (the USB debug URL in USB debug mode, otherwise index.html)
     * has not been shown yet or was removed.
     */
    fun getMainFragment(): MainWebViewFragment {
        return (if (isUsbDebug) {
            fragmentMap[usbDebugUrl]
        } else {
            fragmentMap["index.html"]
        })!!
    }

    fun reloadEditorWebView(activity: AppCompatActivity) {
        activity.supportFragmentManager.findFragmentById(R.id.editorWebViewFl)?.let {
            (it as MainWebViewFragment).webView.reload()
        }
    }
}
