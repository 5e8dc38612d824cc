/*
 * Runs PRN generation as a bound service. Clients call through the IRIPService binder:
 * generatePrnFile forwards its arguments to the native XcsCppModule and returns the result code
 * unchanged. shutdown ends the whole hosting process rather than just stopping the service.
 */
package com.cyvizo.xcs

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs_cpp_module.Result
import com.cyvizo.xcs_cpp_module.XcsCppModule

class RIPService : Service() {
    private val TAG = "RIPService"
    /**
     * Binder calls from other processes arrive on binder threads and are forwarded to the
     * service's own method.
     */
    private val binder = object : IRIPService.Stub() {
        override fun generatePrnFile(inputFilePath: String, prnConfigName: String, outfile: String): Int {
            XCSLog.d(TAG, "generatePrnFile called: inputFilePath=$inputFilePath, prnConfigName=$prnConfigName, outfile=$outfile")
            return this@RIPService.generatePrnFile(inputFilePath, prnConfigName, outfile)
        }

        override fun shutdown() {
            XCSLog.d(TAG, "shutdown called - preparing to exit RIPService process")
            // 短暂延迟后退出进程
            Handler(Looper.getMainLooper()).postDelayed({
                XCSLog.d(TAG, "Shutting down RIPService process")
                System.exit(0)
            }, 10)
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        XCSLog.d(TAG, "onBind called")
        return binder
    }

    /**
     * One native module per service instance, shared by every generatePrnFile call.
     */
    private val xcsCppModule = XcsCppModule()

    override fun onCreate() {
        super.onCreate()
        XCSLog.d(TAG, "RIPService created")
    }

    override fun onDestroy() {
        super.onDestroy()
        XCSLog.d(TAG, "RIPService destroyed")
    }

    fun generatePrnFile(inputFilePath: String, prnConfigName: String, outfile: String): Int {
        XCSLog.d(TAG, "Processing generatePrnFile: $inputFilePath -> $outfile")
        val result: Result = xcsCppModule.GeneratePrnFile(inputFilePath, prnConfigName, outfile)
        XCSLog.d(TAG, "generatePrnFile result: ${result.code}")
        // Only the numeric code leaves the service. The rest of the Result is not returned to the
        // client.
        return result.code
    }
}
