/*
 * Sets up the application in every process that creates it. It stores the instance behind context,
 * installs a crash handler, listens for a kill broadcast, and then starts logging and XCSProvider.
 * An uncaught exception in one process is logged and broadcast to the app's other processes. Each
 * process that registered crashReceiver kills itself on receiving it, so one crash ends the whole
 * app.
 */
package com.cyvizo.xcs

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Process

import com.cyvizo.xcs.common.imagepicker.DefaultImagePickerProvider
import com.cyvizo.xcs.logging.LogLevel
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.logging.XCSLogConfig

import kotlin.system.exitProcess

class AppApplication : Application() {

    companion object {
        const val TAG = "C10S AppApplication"
        private const val ACTION_KILL_ALL_PROCESSES = "com.cyvizo.xcs.ACTION_KILL_ALL_PROCESSES"
        /**
         * Set in onCreate. Reading context before then throws, because of the !! on a null
         * instance.
         */
        var instance: AppApplication? = null

        val context: Context
            get() = instance!!
    }

    /**
     * Saved before the handler is replaced, so that a crash still reaches the previous handler.
     */
    private var defaultUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = null

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Installed before init, so exceptions thrown during logging or provider setup are also
        // handled.
        setupCrashHandler()
        // 注册广播接收器监听其他进程的崩溃通知
        registerCrashReceiver()

        init()
    }

    fun init(){
        // 初始化XCSLog日志系统
        initLog()
        XCSProvider.init(this, false, "c10sPad", DefaultImagePickerProvider())
    }

    /**
     * 初始化日志系统
     */
    private fun initLog() {
        val config = XCSLogConfig.Builder()
            .setConsoleLevel(LogLevel.VERBOSE)  // 控制台输出全部日志
            .setFileLevel(LogLevel.VERBOSE)      // 文件保存全部日志
            .setLogDir("c10s_logs")              // 日志目录
            .setMaxSingleLogLength(8 * 1024)     // 单条日志最大8KB
            .setMaxFileSize(10 * 1024 * 1024L)   // 单个日志文件最大10MB
            .build()
        
        XCSLog.init(this, config)
    }

    /**
     * 设置全局崩溃处理器
     */
    private fun setupCrashHandler() {
        // 1. 保存默认的异常处理器
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        // 2. 设置自定义的异常处理器
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            handleUncaughtException(thread, throwable)
        }
    }

    /**
     * 注册广播接收器，监听其他进程的崩溃通知
     */
    private fun registerCrashReceiver() {
        val filter = IntentFilter(ACTION_KILL_ALL_PROCESSES)
        
        // Android 13+ 需要明确指定导出标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, RECEIVER_NOT_EXPORTED stops other apps from triggering this
            // receiver.
            registerReceiver(crashReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(crashReceiver, filter)
        }
        
        XCSLog.d(TAG, "已注册崩溃广播接收器，当前进程: ${getCurrentProcessName()}")
    }

    /**
     * 崩溃广播接收器
     */
    private val crashReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION_KILL_ALL_PROCESSES) {
                // A missing extra is logged as unknown.
                val crashProcess = intent.getStringExtra("crashed_process") ?: "unknown"
                XCSLog.e(TAG, "收到进程崩溃通知，崩溃进程: $crashProcess，当前进程: ${getCurrentProcessName()}，即将退出...")
                killCurrentProcess()
            }
        }
    }

    /**
     * 处理未捕获的异常
     * 1. 记录日志
     * 2. 通知其他进程退出
     * 3. 当前进程也退出
     */
    private fun handleUncaughtException(thread: Thread, throwable: Throwable) {
        // The 300 ms pause after broadcasting gives other processes time to receive it. Errors
        // here are only logged. The finally block then passes the throwable to the saved handler
        // and kills the process if that handler returns.
        try {
            val processName = getCurrentProcessName()
            val pid = Process.myPid()

            // 记录崩溃信息
            XCSLog.e(TAG, "========== 进程崩溃 ==========")
            XCSLog.e(TAG, "进程名称: $processName")
            XCSLog.e(TAG, "进程ID: $pid")
            XCSLog.e(TAG, "线程名称: ${thread.name}")
            XCSLog.e(TAG, "异常信息: ${throwable.message}")
            XCSLog.e(TAG, "堆栈跟踪:", throwable)
            XCSLog.e(TAG, "==============================")

            // 通知其他进程退出
            notifyOtherProcessesToKill(processName)

            // 等待一小段时间
            Thread.sleep(300)

        } catch (e: Exception) {
            XCSLog.e(TAG, "处理崩溃异常时出错", e)
        } finally {
            // 调用系统默认的异常处理器
            defaultUncaughtExceptionHandler?.uncaughtException(thread, throwable)

            // 杀死当前进程
            killCurrentProcess()
        }
    }

    /**
     * 通过广播通知其他进程退出
     */
    private fun notifyOtherProcessesToKill(crashedProcess: String) {
        try {
            // setPackage limits delivery to this app's receivers, in any of its processes.
            val intent = Intent(ACTION_KILL_ALL_PROCESSES).apply {
                putExtra("crashed_process", crashedProcess)
                // 设置为显式广播，只发送给自己的应用
                setPackage(packageName)
            }
            sendBroadcast(intent)
            
            XCSLog.d(TAG, "已发送广播通知其他进程退出")
        } catch (e: Exception) {
            XCSLog.e(TAG, "发送广播失败", e)
        }
    }

    /**
     * 获取当前进程名称
     */
    private fun getCurrentProcessName(): String {
        // Application.getProcessName requires API 28; the !! throws if it returns null.
        return Application.getProcessName()!!
    }

    /**
     * 杀死当前进程
     */
    private fun killCurrentProcess() {
        try {
            XCSLog.e(TAG, "正在杀死当前进程...")
            Process.killProcess(Process.myPid())
            // Reached only if execution continues after killProcess; it ends the process with exit
            // code 10.
            exitProcess(10)
        } catch (e: Exception) {
            XCSLog.e(TAG, "杀死进程失败", e)
            // 最后的保险措施
            System.exit(10)
        }
    }

}
