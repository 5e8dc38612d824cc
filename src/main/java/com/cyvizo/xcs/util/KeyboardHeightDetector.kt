/*
 * Watches the root view's layout passes to estimate the soft keyboard height and reports it to the
 * page in a WebView through a JavaScript call. startListening registers one global layout listener
 * and stopListening removes it; the isListening flag makes repeated calls to either one return
 * early. Both views are held weakly, so layout passes after either is collected are skipped.
 */
package com.cyvizo.xcs.util

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView

import com.cyvizo.xcs.logging.XCSLog

import java.lang.ref.WeakReference

/**
 * 键盘高度检测类
 *
 * @param rootView 根视图，用于监听键盘高度变化
 * @param webView WebView实例，用于向网页发送信息
 * @param context 上下文，用于获取设备密度
 */
class KeyboardHeightDetector(
    rootView: View,
    webView: WebView,
    private val context: Context
) {
    private val TAG = "KeyboardHeightDetector"
    // 使用弱引用防止内存泄漏
    private val rootViewRef = WeakReference(rootView)
    private val webViewRef = WeakReference(webView)
    private var listener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Last height in pixels sent to the page; because it starts at 0, a first layout with no
     * keyboard sends nothing.
     */
    private var previousKeyboardHeight = 0
    private var isListening = false

    /**
     * 开始监听键盘高度变化
     */
    fun startListening() {
        if (isListening) return
        isListening = true
        XCSLog.d(TAG, "===>开始监听键盘高度变化")
        
        listener = ViewTreeObserver.OnGlobalLayoutListener {
            val rootView = rootViewRef.get()
            val webView = webViewRef.get()
            
            // 如果视图或WebView被回收，跳过本次处理
            if (rootView == null || webView == null) {
                return@OnGlobalLayoutListener
            }
            
            try {
                val rect = Rect()
                rootView.getWindowVisibleDisplayFrame(rect)

                // 获取屏幕高度
                val screenHeight = rootView.rootView.height

                // 计算键盘高度
                val keyboardHeight = screenHeight - rect.top - rect.height()

                // 转换为dp
                val density = context.resources.displayMetrics.density
                val keyboardHeightDp = keyboardHeight / density


                // 只有当高度变化时才发送通知
                if (keyboardHeight != previousKeyboardHeight) {
                    // The 15% rule separates the keyboard from small insets: here 800 exceeds
                    // (2000 − 50) × 0.15 = 292.5, so with density 2.5 the page gets 320.0, while a
                    // smaller gap sends 0.
                    if (keyboardHeight > (screenHeight - rect.top) * 0.15) { // 键盘弹出时高度大于可用高度的15%
                        webView.evaluateJavascript(
                            "window.openApi.onKeyboardHeightChanged(${keyboardHeightDp});",
                            null
                        )
                    } else {
                        // 键盘收起
                        webView.evaluateJavascript(
                            "window.openApi.onKeyboardHeightChanged(0);",
                            null
                        )
                    }

                    previousKeyboardHeight = keyboardHeight
                }
            } catch (e: Exception) {
                XCSLog.d(TAG, "==>startListening error ${e.message}")
            }
        }
        
        // 使用弱引用防止内存泄漏
        rootViewRef.get()?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
    }

    /**
     * 停止监听键盘高度变化
     */
    fun stopListening() {
        if (!isListening) return
        isListening = false
        XCSLog.d(TAG, "===>停止监听键盘高度变化")
        
        val rootView = rootViewRef.get()
        val currentListener = listener
        // The listener is removed only while the observer is alive, but it is dropped either way,
        // so a later startListening builds a fresh one.
        if (currentListener != null && rootView != null) {
            val observer = rootView.viewTreeObserver
            if (observer != null && observer.isAlive) {
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(currentListener)
            }
        }
        
        // 清除引用防止内存泄漏
        listener = null
    }
}
