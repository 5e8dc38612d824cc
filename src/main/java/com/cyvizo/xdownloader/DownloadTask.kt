/*
 * Fetches one url into a file on Dispatchers.IO in byte ranges that can stop and go on.
 * startDownload plans the ranges once through planParts, then runs fetchPart for every unfinished
 * one at the same time. Each part writes at its own offset, and all of them add to downloaded for
 * progress. The volatile state is the hand-off: pause and cancel set it, then cut the client's
 * calls, and the read loops stop; resume and cancel join the old run first.
 */
package com.cyvizo.xdownloader

import android.app.Application
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicLong

/**
 * Downloads one url into saveFilePath. When the server tells the length and accepts ranges, the
 * file is split into up to maxDownloadCore parts fetched at the same time, each written at its own
 * offset; otherwise one stream fetches it all. Pause keeps what each part has so far and resume
 * goes on from there; cancel stops the parts and deletes the file.
 */
class DownloadTask(
    private val context: Application,
    private val downloadUrl: String,
    private val maxDownloadCore: Int,
    private val saveFilePath: String,
    private val downloadListener: DownloadListener?,
    private val exceptionHandler: CoroutineExceptionHandler?
) {
    /**
     * An inclusive byte range: with start 3 and end 5, finished turns true once done reaches 3. A
     * part with end -1 is a whole stream of unknown length, so it never counts as finished and
     * each run fetches it again.
     */
    private class Part(val start: Long, val end: Long) {
        // Bytes of this part already written (end is -1 when the length is unknown)
        val done = AtomicLong(0)
        val finished get() = end >= 0 && start + done.get() > end
    }

    /**
     * Created and kept by this task alone, so cancelAll on its dispatcher cuts only this task's
     * calls.
     */
    private val client = OkHttpClient()
    /**
     * SupervisorJob keeps the scope usable after a failed run; exceptions other than the
     * IOException that startDownload catches go to the handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + (exceptionHandler ?: CoroutineExceptionHandler { _, e ->
            downloadListener?.downloadError(e.message ?: e.toString())
        })
    )
    private var job: Job? = null
    /**
     * Null until the first run plans it, then kept across pauses and failures so later runs go on
     * from each part's done count.
     */
    private var parts: List<Part>? = null
    private var totalLength = -1L
    private val downloaded = AtomicLong(0)

    /**
     * IDLE or PAUSED may start, RUNNING may pause, a failed run goes back to IDLE, and DONE and
     * CANCELED are final.
     */
    @Volatile
    private var state = STATE_IDLE

    fun startDownload() {
        if (state != STATE_IDLE && state != STATE_PAUSED) return
        state = STATE_RUNNING
        job = scope.launch {
            val file = File(saveFilePath)
            file.parentFile?.mkdirs()
            // coroutineScope fails as a whole when any part throws and cancels the others; a call
            // cut by pause or cancel also lands here as an IOException.
            val failure = try {
                coroutineScope {
                    if (parts == null) {
                        parts = planParts(file)
                    }
                    parts!!.filter { !it.finished }.map { part -> async { fetchPart(file, part) } }.awaitAll()
                }
                null
            } catch (e: IOException) {
                e
            }
            // The state, not the failure, picks the outcome: a paused run reports downloadPause
            // even if cutting its calls threw, and a canceled run reports nothing here because
            // cancelDownload sends downloadCancel.
            when (state) {
                STATE_RUNNING -> if (failure != null) {
                    state = STATE_IDLE
                    downloadListener?.downloadError(failure.message ?: failure.toString())
                } else {
                    state = STATE_DONE
                    // Also sent because a download of unknown length reports no progress while it
                    // runs.
                    downloadListener?.downloading(1f)
                    downloadListener?.downloadComplete(saveFilePath)
                }
                STATE_PAUSED -> downloadListener?.downloadPause()
            }
        }
    }

    fun pauseDownLoad() {
        if (state != STATE_RUNNING) return
        state = STATE_PAUSED
        // The parts stop at their next read (or at once when their calls are cut); downloadPause
        // is sent once they all have
        client.dispatcher.cancelAll()
    }

    fun resumeDownLoad() {
        if (state != STATE_PAUSED) return
        scope.launch {
            job?.join()
            startDownload()
        }
    }

    fun cancelDownload() {
        if (state == STATE_DONE || state == STATE_CANCELED) return
        state = STATE_CANCELED
        client.dispatcher.cancelAll()
        // The file is deleted only after the run has stopped writing; cancelling the scope last
        // leaves the task unable to run again.
        scope.launch {
            job?.join()
            File(saveFilePath).delete()
            downloadListener?.downloadCancel()
            scope.cancel()
        }
    }

    /**
     * Asks for the first byte to learn the length and whether ranges are served.
     */
    private fun planParts(file: File): List<Part> {
        // A 206 with Content-Range bytes 0-0/5000 gives a length of 5000 and shows that ranges are
        // served; a 200 gives only Content-Length, which may be -1.
        val request = Request.Builder().url(downloadUrl).header("Range", "bytes=0-0").build()
        val ranged = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val contentRange = response.header("Content-Range")
            if (response.code == HttpURLConnection.HTTP_PARTIAL && contentRange != null) {
                totalLength = contentRange.substringAfterLast('/').toLongOrNull() ?: -1L
                totalLength >= 0
            } else {
                totalLength = response.body?.contentLength() ?: -1L
                false
            }
        }
        // The file gets its full size up front so parts can write at any offset, or size 0 so a
        // single stream starts from an empty file.
        RandomAccessFile(file, "rw").use { it.setLength(if (totalLength > 0) totalLength else 0) }
        if (!ranged || totalLength <= 0) {
            return listOf(Part(0, -1))
        }
        // There are never more parts than bytes: length 10 with maxDownloadCore 3 gives size 3 and
        // parts 0-2, 3-5 and 6-9, the last one taking the remainder.
        val count = maxDownloadCore.coerceIn(1, totalLength.toInt().coerceAtLeast(1))
        val size = totalLength / count
        return (0 until count).map { i ->
            val start = i * size
            val end = if (i == count - 1) totalLength - 1 else start + size - 1
            Part(start, end)
        }
    }

    private suspend fun fetchPart(file: File, part: Part) {
        val builder = Request.Builder().url(downloadUrl)
        if (part.end >= 0) {
            // Asks only for what is left: part 3-5 with done 1 requests bytes=4-5.
            builder.header("Range", "bytes=${part.start + part.done.get()}-${part.end}")
        } else {
            // A part of unknown length starts again from the beginning
            downloaded.addAndGet(-part.done.getAndSet(0))
        }
        val call = client.newCall(builder.build())
        call.execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body ?: throw IOException("empty body")
            RandomAccessFile(file, "rw").use { raf ->
                raf.seek(part.start + part.done.get())
                val buffer = ByteArray(8192)
                body.byteStream().use { input ->
                    while (currentCoroutineContext().isActive && state == STATE_RUNNING) {
                        // A cut call makes read throw; while the state is not RUNNING, that ends
                        // the part quietly instead of failing the run.
                        val read = try {
                            input.read(buffer)
                        } catch (e: IOException) {
                            if (state != STATE_RUNNING) break else throw e
                        }
                        if (read < 0) break
                        raf.write(buffer, 0, read)
                        part.done.addAndGet(read.toLong())
                        // Progress is the shared total over the length, e.g. 2500 of 5000 bytes
                        // sends 0.5.
                        val now = downloaded.addAndGet(read.toLong())
                        if (totalLength > 0) {
                            downloadListener?.downloading(now.toFloat() / totalLength)
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val STATE_IDLE = 0
        private const val STATE_RUNNING = 1
        private const val STATE_PAUSED = 2
        private const val STATE_DONE = 3
        private const val STATE_CANCELED = 4
    }
}
