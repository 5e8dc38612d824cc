/*
 * Serves three RPC methods from a bridge. "updatePackageData" fetches a package manifest over HTTP
 * and downloads the listed files in parallel into a folder for the product. It then writes the
 * manifest's package object to data.txt and reports progress and a final result through callbacks.
 * "cancelUpdatePackageData" aborts the running download, and "setAppTheme" stores a preference.
 * The download counter, the pooled dispatcher, the shared OkHttp client and the one file chosen
 * for progress reports are shared state, guarded in part by the lock; the last download to finish
 * tears down the pool and the client.
 */
package com.cyvizo.xcs.rpc

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonArray
import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.SPUtil
import com.cyvizo.xcs.util.newFile
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.security.MessageDigest
import java.util.HashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalTime::class)
class C10sRpc(private val act: Activity, private val rpcSend: IRpcSend) : IRpc {
    internal val TAG = "C10sRpc"
    var job: Job? = null
    /**
     * Cancel sets this before aborting anything, so the catch block of the running job reports
     * code -2 instead of -1. Each new update resets it.
     */
    var isCancelledAction = false
    private var downloadProductsOkHttpClient: OkHttpClient? = null
    private var packageCall: okhttp3.Call? = null
    /**
     * Created lazily by getDownloadDispatcher and shared by the job and every file download. It is
     * closed and cleared when activeDownloads returns to zero.
     */
    var myDispatcher: ExecutorCoroutineDispatcher? = null
    var lock = ReentrantLock()
    /**
     * Number of updatePackageData jobs still running. It is only changed under lock, and it
     * decides when the shared pool and client are released.
     */
    private var activeDownloads = 0
    /**
     * An empty string means no file has claimed the slot. Only the file named here has its
     * progress sent, so parallel downloads do not interleave progress callbacks.
     */
    var curShowingProgressFile: String = "" // 当前显示的下载进度的文件

    /**
     * Dispatches on the method name; any other method is ignored without a response.
     */
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "updatePackageData" -> {
                XCSLog.i(TAG, "updatePackageData start")
                // Params are a positional JSON array of url, token, product id and package id. A
                // missing index throws out of handle before the counter is touched or a job
                // starts.
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val url = params[0].asString
                val uToken = params[1].asString
                val productId = params[2].asString
                val packageId = params[3].asString
                // Incremented before launching so that the decrement in the job's finally block
                // always has a matching count.
                lock.withLock { activeDownloads++ }
                isCancelledAction = false
                packageCall = null
                curShowingProgressFile = ""
                // A fresh client with 15-second connect, read and write timeouts replaces the
                // field for each update request.
                downloadProductsOkHttpClient = OkHttpClient.Builder()
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()
                (act as AppCompatActivity).lifecycleScope.let {
                    // The request is acknowledged with true at once; the real outcome arrives
                    // later as a callback of type "result".
                    rpcSend.sendResponse(rpcRequest, true)
                    // Only the most recently launched job is kept here, and that is the one cancel
                    // reaches.
                    job = it.launch(getDownloadDispatcher()) {
                        val mark = TimeSource.Monotonic.markNow()
                        try {
                            val result = updatePackage(
                                rpcSend,
                                rpcRequest,
                                url,
                                uToken,
                                productId,
                                packageId
                            )

                            sendResultCallback(rpcSend, rpcRequest, result)
                            XCSLog.i(TAG, "package 下载成功，耗时: ${mark.elapsedNow()} s")
                        } catch (e: Exception) {
                            // Every failure lands here, including HTTP errors, JSON errors and
                            // coroutine cancellation. The caller gets code -2 after a user cancel
                            // and -1 otherwise.
                            XCSLog.e(TAG, "package 下载失败, 用户取消: $isCancelledAction", e)
                            sendResultCallback(
                                rpcSend,
                                rpcRequest, mapOf(
                                    "type" to "result",
                                    "code" to (if (isCancelledAction) -2 else -1)
                                )
                            )
                        } finally {
                            lock.withLock {
                                activeDownloads--
                                if (activeDownloads == 0) {
                                    // Closing at zero lets the pool threads end; the next
                                    // getDownloadDispatcher call builds a new pool.
                                    myDispatcher?.close()
                                    myDispatcher = null
                                    downloadProductsOkHttpClient = null
                                }
                            }
                        }
                    }
                }
            }

            "cancelUpdatePackageData" -> {
                XCSLog.i(TAG, "cancelUpdatePackageData")
                isCancelledAction = true
                // Aborts the manifest request if it is still blocking.
                packageCall?.cancel()
                packageCall = null
                // Cancels every call on the client's dispatcher, which interrupts the blocking
                // file downloads, before cancelling the coroutine itself.
                downloadProductsOkHttpClient?.dispatcher?.cancelAll()
                job?.cancel()
            }

            "setAppTheme" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val mode = params[0].asString
                // The mode string is stored as given under the key "darkMode".
                SPUtil.getInstance(act).save("darkMode", mode)
            }
        }
    }

    /**
     * Frees the progress slot once a file finishes, so the next file that writes a chunk can claim
     * it.
     */
    internal fun removeDownloadingFile(fileName: String) {
        lock.withLock {
            if (curShowingProgressFile == fileName) {
                curShowingProgressFile = ""
            }
        }
    }

    /**
     * The unlocked check is a fast path. The check inside the lock makes sure that only one of two
     * racing files takes the empty slot.
     */
    private fun updateProgressFileIfNoProgressFile(fileName: String) {
        if (curShowingProgressFile.isNotEmpty()) {
            return
        }

        lock.withLock {
            if (curShowingProgressFile.isEmpty()) {
                curShowingProgressFile = fileName
            }
        }
    }

    private fun needSendProgress(fileName: String): Boolean {
        return curShowingProgressFile == fileName
    }

    private fun sendFileProgressCallback(
        rpcSend: IRpcSend,
        rpcRequest: RpcRequest,
        fileName: String,
        fileProgress: Float,
        totalProgress: Float
    ) {
        // Rechecks ownership, because another task may have released and reclaimed the slot after
        // the caller's check.
        if (curShowingProgressFile != fileName) {
            return
        }
        sendProgressCallback(rpcSend, rpcRequest, fileName, fileProgress, totalProgress)
    }

    /**
     * fileProgress and totalProgress are both fractions between 0 and 1.
     */
    private fun sendProgressCallback(
        rpcSend: IRpcSend,
        rpcRequest: RpcRequest,
        fileName: String,
        fileProgress: Float,
        totalProgress: Float
    ) {
        XCSLog.i(TAG, "downloading file: $fileName progress: $fileProgress totalProgress: $totalProgress")
        rpcSend.sendCallback(
            rpcRequest, mapOf(
                "type" to "progress",
                "fileName" to fileName,
                "fileProgress" to fileProgress,
                "totalProgress" to totalProgress
            )
        )
    }

    private fun sendResultCallback(rpcSend: IRpcSend, rpcRequest: RpcRequest, result: Any) {
        rpcSend.sendCallback(rpcRequest, result)
    }

    /**
     * Sends a blocking GET to url?storeId=productId&packageId=packageId with the token in a
     * "utoken" header. It validates the reply, downloads the files, saves the package JSON and
     * builds the result map. It runs on a thread of the download pool, so execute does not block
     * the main thread.
     */
    private suspend fun updatePackage(
        rpcSend: IRpcSend,
        rpcRequest: RpcRequest,
        url: String,
        uToken: String,
        productId: String,
        packageId: String
    ): Map<String, Any> {
        XCSLog.i(TAG, "开始请求package接口")
        val request = okhttp3.Request.Builder()
            .url("${url}?storeId=$productId&packageId=$packageId")
            .header("utoken", uToken)
            .build()

        val resultMappingResponse = HashMap<String, Any>()
        // Stored in packageCall so that a cancel can abort this request while it blocks.
        val response = downloadProductsOkHttpClient!!.newCall(request).also {
            packageCall = it
        }.execute()
        XCSLog.i(TAG, "package接口请求完成")
        if (!response.isSuccessful) {
            response.close()
            throw Exception("Package request failed: HTTP ${response.code}")
        }
        val responseBody = response.body?.string()
        XCSLog.i(TAG, "package接口body请求完成")
        if (responseBody == null) throw Exception("Package response body is null")
        val jsonObject = JSONObject(responseBody)
        // Besides a 2xx HTTP status, the body's own "code" field must be 0.
        val code = jsonObject.getInt("code")
        if (code != 0) throw Exception("request package error:code:$code")
        // 更新
        sendProgressCallback(rpcSend, rpcRequest, "", 0f, 0.1f)
        val data = jsonObject.getJSONObject("data")
        // 提取 packageId
        val packageId = data.getInt("packageId")

        // 提取需要下载的文件列表
        val fileUrls: JSONArray = data.optJSONArray("fileUrls") ?: JSONArray()
        // 提取需要删除的文件列表
        val deletedUrls: JSONArray = data.optJSONArray("deletedUrls") ?: JSONArray()

        // 本地保存目录
        val packageBaseDir = File(FileUtil.getAppRootPth(XCSContext.applicationContext) + "/customthings/")
        val packageDirFile = File(packageBaseDir, productId)
        // Rejects productId values that escape the base folder, such as "../x". An empty productId
        // also fails, because its canonical path equals the base path without the trailing
        // separator.
        if (!packageDirFile.canonicalPath.startsWith(packageBaseDir.canonicalPath + File.separator)) {
            throw Exception("Invalid productId: $productId")
        }
        val packageDir =
            FileUtil.getAppRootPth(XCSContext.applicationContext) + "/customthings/" + productId + "/"

        if (fileUrls.length() > 0) {
            val allFiles = mutableListOf<String>()
            for (i in 0 until fileUrls.length()) {
                val url = fileUrls.getString(i)
                allFiles.add(url)
            }
            // All files must download before data.txt is written, so any download failure leaves
            // data.txt unchanged.
            downloadFiles(rpcSend, rpcRequest, packageDir, allFiles)
        }
        // 提取 package 字段，并转换成 String 保存
        val packageObject = data.getJSONObject("package")
        // Write errors are only logged inside saveStringToFile and do not stop a code 0 result.
        saveStringToFile(packageObject.toString(), "$packageDir/data.txt")
        // 返回处理后的数据
        resultMappingResponse["code"] = 0
        resultMappingResponse["type"] = "result"
        // Deleted URLs are passed back to the caller unchanged; no local file is removed here.
        val deletedUrlsList = mutableListOf<String>()
        for (i in 0 until deletedUrls.length()) {
            deletedUrlsList.add(deletedUrls.getString(i))
        }
        resultMappingResponse["data"] = mapOf(
            "packageId" to packageId,
            "deletedUrls" to deletedUrlsList
        )
        return resultMappingResponse
    }

    private suspend fun downloadFiles(
        rpcSend: IRpcSend, rpcRequest: RpcRequest, folderPath: String, fileUrls: List<String>
    ) {
        // coroutineScope makes the first failing download cancel its sibling tasks and rethrow to
        // updatePackage.
        return coroutineScope {
            val totalCount = fileUrls.size
            val curCount = java.util.concurrent.atomic.AtomicInteger(0)
            val tasks: List<Deferred<Unit>> = fileUrls.map { fileUrl ->  // 将每个文件变成一个 Deferred/Job
                async {  // child of coroutineScope
                    val fileName = fileNameToMd5(fileUrl)
                    downloadFile(rpcSend, rpcRequest, fileUrl, folderPath, fileName, curCount, totalCount)
                    removeDownloadingFile(fileName)
                    // The count rises only after a file completes, so total progress reflects
                    // finished files only.
                    curCount.incrementAndGet()  // 原子自增 1
                    XCSLog.i(TAG, "✅ 下载完成: $fileName")
                }
            }
            tasks.awaitAll()   // 等待全部任务完成，任意异常都会传播
            XCSLog.i(TAG, "所有文件下载成功！")
        }
    }

    /**
     * Saves the URL into folderPath under its MD5-based name. An existing file is skipped and
     * reported at fileProgress 1. Total progress is done/total*0.9+0.1; for example, 3 of 10 files
     * done gives 0.37.
     */
    internal suspend fun downloadFile(
        rpcSend: IRpcSend, rpcRequest: RpcRequest, fileUrl: String, folderPath: String, fileName: String,
        curFileCount: java.util.concurrent.atomic.AtomicInteger, totalCount: Int
    ) {
        val request = okhttp3.Request.Builder().url(fileUrl).build()

        val file = File("$folderPath/$fileName")
        if (file.exists()) {
            // 跳过下载
            XCSLog.i(TAG, "文件已存在，跳过下载: $fileName")
            updateProgressFileIfNoProgressFile(fileName)
            if (needSendProgress(fileName)) {
                sendFileProgressCallback(
                    rpcSend,
                    rpcRequest,
                    fileName,
                    1f,
                    (curFileCount.get().toFloat() / totalCount * 0.9f + 0.1).toFloat()
                )
            }
        } else {
            // 开始下载
            withContext(getDownloadDispatcher()) {
                // The execute call blocks a pool thread; a cancel through the client's dispatcher
                // makes it throw.
                downloadProductsOkHttpClient!!.newCall(request).execute().use { response ->
                    coroutineContext.ensureActive()  // 检查协程状态
                    if (!response.isSuccessful) {
                        XCSLog.e(TAG, "下载失败，抛异常")
                        throw Exception("下载失败: $fileUrl (HTTP ${response.code})")  // 抛异常终止
                    }
                    val body = response.body ?: throw Exception("响应体为空: $fileUrl")
                    // When the length is unknown (-1), per-file progress stays at 0 for the whole
                    // download.
                    val contentLength: Long = body.contentLength() // 文件总字节数，未知时为 -1

                    XCSLog.i(TAG, "文件不存在, Size:$contentLength，开始下载: $fileName")

                    // Data is written to a temporary name and renamed at the end, so the existence
                    // check never mistakes a partial file for a finished one.
                    val tmpFile = File("$folderPath/${fileName}_temp")
                    tmpFile.newFile()
                    tmpFile.outputStream().use { output: FileOutputStream ->
                        val outChannel = output.channel // 获取底层 FileChannel
                        val inChannel = Channels.newChannel(body.byteStream())
                        val bufferSize = 16 * 1024
                        // ✅ 创建一个上次下载进度
                        var lastProgress = 0
                        // 直接分配原生内存
                        val directBuffer = ByteBuffer.allocateDirect(bufferSize)
                        var totalRead = 0L
                        while (true) {
                            val readCount = inChannel.read(directBuffer)
                            if (readCount == -1) break
                            coroutineContext.ensureActive()  // 检查协程状态
                            // flip limits the buffer to the bytes just read for the write, and
                            // clear resets it for the next read.
                            directBuffer.flip()
                            // 直接从原生内存 buffer 写入文件
                            outChannel.write(directBuffer)
                            directBuffer.clear()
                            totalRead += readCount
                            // ✅ 更新进度数据（保持整数精度）
                            updateProgressFileIfNoProgressFile(fileName)
                            if (needSendProgress(fileName)) {
                                // Integer percent: 3,000 of 12,000 bytes gives 25. A callback goes
                                // out only when the percent rises, so there are at most 100 per
                                // file.
                                val progress = if (contentLength > 0) {
                                    (100 * totalRead / contentLength).toInt()
                                } else {
                                    0
                                }
                                if (progress > lastProgress) {
                                    lastProgress = progress
                                    sendFileProgressCallback(
                                        rpcSend,
                                        rpcRequest,
                                        fileName,
                                        progress / 100f,
                                        (curFileCount.get().toFloat() / totalCount * 0.9f + 0.1).toFloat()
                                    )
                                }
                            }
                        }
                    }
                    // The rename runs after the output stream is closed by use.
                    tmpFile.renameTo(file)
                }
            }
        }
    }

    /**
     * Hashes the whole URL, query included, so the same path with different queries maps to
     * different files. The extension comes from the last path segment before any query:
     * ".../b.png?v=1" becomes "<hex>.png", and a segment with no dot gives "<hex>." with a
     * trailing dot.
     */
    internal fun fileNameToMd5(fileNameUrl: String): String {
        val fileExtension: String = fileNameUrl.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
        val md5Hex: String = MessageDigest.getInstance("MD5")
            .digest(fileNameUrl.toByteArray())
            .joinToString("") { "%02x".format(it) }

        return "$md5Hex.$fileExtension"
    }

    /**
     * Replaces any existing content with the UTF-8 bytes of data. An IOException is logged and
     * swallowed, so callers never see it.
     */
    private fun saveStringToFile(data: String, fileName: String) {
        try {
            val file = fileName.newFile()
            FileOutputStream(file).use { fos ->
                fos.write(data.toByteArray(Charsets.UTF_8))
            }
            XCSLog.i(TAG, "文件保存成功：${file.absolutePath}")
        } catch (e: IOException) {
            e.printStackTrace()
            XCSLog.i(TAG, "保存文件失败：${e.message}")
        }
    }

    private fun getDownloadDispatcher(): ExecutorCoroutineDispatcher {
        // The pool is reused while myDispatcher is set. With the bounded queue, threads beyond the
        // 4 core ones start only once 10,000 tasks are waiting, and those extra threads end after
        // 10 idle seconds.
        return myDispatcher ?: ThreadPoolExecutor(
            4,                               // 核心线程数
            16,                              // 最大线程数
            10L, TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(10000),
            ThreadFactory { r -> Thread(r).apply { priority = Thread.MAX_PRIORITY } }
        ).asCoroutineDispatcher().also { myDispatcher = it }
    }
}
