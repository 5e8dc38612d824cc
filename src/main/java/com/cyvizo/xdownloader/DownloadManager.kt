/*
 * Keeps one process-wide DownloadManager that maps caller-chosen ids to DownloadTask objects and
 * forwards start, pause, resume and cancel requests to them. A task is created and stored on
 * start, stays stored through pause and resume, and is removed only by cancel. Calls with an
 * unknown id do nothing.
 */
package com.cyvizo.xdownloader

import android.annotation.SuppressLint
import android.app.Application
import kotlinx.coroutines.CoroutineExceptionHandler

class DownloadManager private constructor() {
        private val downloadTasks by lazy {
            hashMapOf<String,DownloadTask>()
        }

        /**
         * Each stored DownloadTask receives the Application, so this singleton keeps references to
         * it for the life of the process; the annotation silences lint's static-field warning.
         */
        @SuppressLint("StaticFieldLeak")
        companion object {

            private val TAG = this::class.java.simpleName

            // 单例 DownloadManager
            private val sInstance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
                DownloadManager()
            }

            fun getInstance(): DownloadManager {
                return sInstance
            }
        }

        /**
         * 开始 DownLoad
         * @param id download id 作为唯一标识
         * @param maxDownloadCore 最大核心数
         * @param downloadUrl 下载地址
         * @param saveFilePath 下载保存文件地址
         * @param downloadListener Download Callback
         */
        fun startDownLoad(
            context: Application,
            id:String,
            downloadUrl: String,
            saveFilePath:String,
            maxDownloadCore: Int = 5,
            downloadListener: DownloadListener? = null,
            exceptionHandler:CoroutineExceptionHandler? = null
        ) {
            val downLoadTask = DownloadTask(
                context,
                downloadUrl,
                maxDownloadCore,
                saveFilePath,
                downloadListener,
                exceptionHandler)
            // Starting again under an existing id overwrites this entry without cancelling the
            // earlier task, which this manager can then no longer reach.
            downloadTasks[id] = downLoadTask
            downLoadTask.startDownload()
        }

        /**
         * 取消下载
         * @param id DownLoad Key
         */
        fun cancelDownload(id: String){
            if (downloadTasks.containsKey(id)){
                downloadTasks[id]?.cancelDownload()
                // Removing the entry after cancelling frees the id for a new startDownLoad.
                downloadTasks.remove(id)
            }
        }

        /**
         * 暂停 DownLoad
         * @param id
         */
        fun pauseDownload(id: String){
            if (downloadTasks.containsKey(id)){
                downloadTasks[id]?.pauseDownLoad()
            }
        }

        /**
         * 恢复下载
         * @param id
         */
        fun resumeDownLoad(id: String){
            if (downloadTasks.containsKey(id)){
                downloadTasks[id]?.resumeDownLoad()
            }
        }
}
