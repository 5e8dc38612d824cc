/*
 * Runs application-start setup: it initializes XCSContext, the database, activity callbacks and
 * Sentry, and gives WebView a per-process data directory. The process name comes from matching
 * Process.myPid() against the running processes, and a name containing ':' marks a secondary
 * process. Only the main process resets the once-per-lifecycle flag. The database receives
 * clearAppData as a callback, which wipes preferences, external cache and files, and WebView
 * storage.
 */
package com.cyvizo.xcs

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Process
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView

import com.cyvizo.xcs.common.IImagePickerProvider
import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.ActivityHelper
import com.cyvizo.xcs.util.AppLifecycleHelper
import com.cyvizo.xcs.util.SPUtil
import com.cyvizo.xcs.util.sentry.XcsSentry

import java.io.File

import kotlin.io.deleteRecursively

object XCSProvider {
    private const val TAG = "XCSProvider"

    fun init(
        application: Application,
        isDebug: Boolean,
        flavor: String,
        imagePickerProvider: IImagePickerProvider
    ) {
        XCSContext.init(application, isDebug, flavor, imagePickerProvider)
        val context = application

        // 如果是主进程，重置每次启动只执行一次的标志
        if (isMainProcess(context)) {
            AppLifecycleHelper.resetExecuteOncePerAppLifecycle(context)
            XCSLog.d(TAG, "主进程启动，重置 executeOncePerAppLifecycle 标志")
        }

        // Reads the debuggable flag from the installed application info, which is a separate
        // source from the isDebug argument.
        val debuggable = (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        // AppDatabase decides when to invoke this callback; its log text describes the callback as
        // cleanup after a database downgrade.
        AppDatabase.initDatabase(context, debuggable) {
            clearAppData(application)
        }

        ActivityHelper.registerCallbacks(application)
        XcsSentry.init(context)

        // Android accepts setDataDirectorySuffix only before the process creates its first
        // WebView, so this call must stay ahead of any WebView use; a late call throws and is
        // caught below.
        setupWebViewDataDirectory(application)
    }

    /**
     * 为 WebView 设置独立的数据存储目录，防止多进程数据竞争
     */
    private fun setupWebViewDataDirectory(application: Application) {
        // 获取当前进程名（用于区分多进程）
        val processName = getProcessName(application)
        if (processName != null) {
            // 如果是子进程，设置 WebView 数据目录
            if (processName.contains(":")) {
                // 从进程名中提取进程标识（例如：com.cyvizo.xcs:M -> M）
                val processSuffix = processName.substring(processName.lastIndexOf(":") + 1)
                try {
                    WebView.setDataDirectorySuffix(processSuffix)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 判断是否是主进程
     */
    private fun isMainProcess(context: Context): Boolean {
        val processName = getProcessName(context)
        // An unknown name counts as the main process, so the reset above also runs when the lookup
        // fails.
        return processName == null || !processName.contains(":")
    }

    /**
     * 获取当前进程名
     */
    private fun getProcessName(context: Context): String? {
        try {
            val pid = Process.myPid()
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A null process list yields null, which both callers treat as the main process.
            val runningApps = activityManager.runningAppProcesses ?: return null
            for (procInfo in runningApps) {
                if (procInfo.pid == pid) {
                    return procInfo.processName
                }
            }
        } catch (e: Exception) {
            XCSLog.e(TAG, "获取进程名失败", e)
        }
        return null
    }

    private fun clearAppData(context: Context) {
        try {
            XCSLog.w(TAG, "数据库降级，开始清理应用数据")
            SPUtil.getInstance(context).clearSp()
            context.externalCacheDir?.deleteRecursively()
            context.getExternalFilesDir(null)?.deleteRecursively()
            clearWebViewData(context)
            XCSLog.w(TAG, "清理应用数据完成")
        } catch (e: Exception) {
            XCSLog.e(TAG, "清理应用数据失败", e)
        }
    }

    private fun clearWebViewData(context: Context) {
        // app_webview is the default WebView folder under the app's data directory.
        val webviewDataDir = File(context.dataDir, "app_webview")
        if (webviewDataDir.exists()) {
            webviewDataDir.deleteRecursively()
        }
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
    }
}
