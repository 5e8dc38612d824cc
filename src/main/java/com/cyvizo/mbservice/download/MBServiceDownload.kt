/*
 * Exposes a file-download service to the middleware: process routes a request by its method name
 * to start, abort, pause or resume a download in DownloadManager. Starting a download draws a task
 * id from a counter shared by every instance. It answers the caller at once with that id, then
 * reports progress, completion and errors as events pushed through delegate, each tagged with the
 * same id. The other three methods read that id back from the taskId param, so a client must keep
 * the id returned by downloadFile to control the download afterwards.
 */
package com.cyvizo.mbservice.download

import android.app.Activity
import android.app.Application
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.xdownloader.DownloadListener
import com.cyvizo.xdownloader.DownloadManager
import kotlin.random.Random
import java.util.concurrent.atomic.AtomicInteger

class MBServiceDownload(override val delegate: MBResponseDelegate) : MBService {

    companion object {
        /**
         * Seeded once per process with a random value from 10000 to 19999, since the upper bound
         * is exclusive. Each downloadFile call takes the current value and advances it atomically,
         * so concurrent requests get distinct ids; for example, a seed of 15000 gives "15000",
         * then "15001".
         */
        private val nextTaskId = AtomicInteger(Random.nextInt(10000, 20000))
    }

    @Throws(NoMatchMethodException::class)
    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // Unknown method names are reported by throwing NoMatchMethodException with the service
        // and method, not through callback.
        when(request.header.method){
            "downloadFile"->{
                downloadFile(activity,request,callback)
            }
            "abortDownload"->{
                cancelDownload(request, callback)
            }
            "pauseDownload"->{
                pauseDownload(request, callback)
            }
            "resumeDownload"->{
                resumeDownload(request, callback)
            }
            else->{
                throw NoMatchMethodException(request.header.service,request.header.method)
            }
        }
    }

    private fun downloadFile(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        // The id is drawn before the params are checked, so a request that fails validation still
        // uses up a number.
        val currentTaskId = nextTaskId.getAndIncrement().toString()

        if (request.params == null) throw ParamsException("Params is null")
        if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
        if (request.params.isEmpty()) throw ParamsException("Params is empty")
        // A value that isn't a String is converted through a Gson round trip
        val url: String = try {
            // A missing key yields null, and casting null to the non-null String throws
            // NullPointerException, which becomes the ParamsException below.
            request.params["url"] as String
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named url!")
        } catch (e: ClassCastException) {
            // An exception thrown by this round trip is not caught by the next clause, because
            // catch clauses only cover the try block, so it propagates unchanged.
            Gson().fromJson(Gson().toJson(request.params["url"]), String::class.java)
        } catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }

        if (request.params == null) throw ParamsException("Params is null")
        if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
        if (request.params.isEmpty()) throw ParamsException("Params is empty")
        val savePath: String = try {
            request.params["savePath"] as String
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named savePath!")
        } catch (e: ClassCastException) {
            Gson().fromJson(Gson().toJson(request.params["savePath"]), String::class.java)
        } catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }

        val app: Application = activity.application
        val downloadManager = DownloadManager.getInstance()
        // The listener methods only push events through delegate and never use callback, which
        // answers once, at the end of this method.
        downloadManager.startDownLoad(app,currentTaskId,url,savePath,downloadListener = object: DownloadListener{
            override fun downloading(progress: Float) {
                delegate.send(DownloadProgress(taskId = currentTaskId,progress).toEvent())
            }

            override fun downloadComplete(downLoadFilePath: String) {
                delegate.send(DownloadSuccess(taskId = currentTaskId).toEvent())
            }

            override fun downloadError(msg: String) {
                delegate.send(DownloadError(taskId = currentTaskId,errorMsg = msg).toEvent())
            }
        })

        // Replies right after starting the download, not on completion, with the task id as the
        // response data; abortDownload, pauseDownload and resumeDownload all need this id.
        callback(Response(request.header,currentTaskId))
    }

    /**
     * Reads taskId the same way downloadFile reads its params, and the reply carries only the
     * header; what happens for an id DownloadManager does not know is up to DownloadManager.
     */
    private fun cancelDownload(request: Request, callback: (Response) -> Unit) {
        if (request.params == null) throw ParamsException("Params is null")
        if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
        if (request.params.isEmpty()) throw ParamsException("Params is empty")
        val taskId: String = try {
            request.params["taskId"] as String
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named taskId!")
        } catch (e: ClassCastException) {
            Gson().fromJson(Gson().toJson(request.params["taskId"]), String::class.java)
        } catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }
        DownloadManager.getInstance().cancelDownload(taskId)
        callback(Response(request.header))
    }

    private fun pauseDownload(
        request: Request,
        callback: (Response) -> Unit
    ) {
        if (request.params == null) throw ParamsException("Params is null")
        if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
        if (request.params.isEmpty()) throw ParamsException("Params is empty")
        val taskId: String = try {
            request.params["taskId"] as String
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named taskId!")
        } catch (e: ClassCastException) {
            Gson().fromJson(Gson().toJson(request.params["taskId"]), String::class.java)
        } catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }
        DownloadManager.getInstance().pauseDownload(taskId)
        callback(Response(request.header))
    }

    private fun resumeDownload(request: Request, callback: (Response) -> Unit) {
        if (request.params == null) throw ParamsException("Params is null")
        if (request.params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
        if (request.params.isEmpty()) throw ParamsException("Params is empty")
        val taskId: String = try {
            request.params["taskId"] as String
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named taskId!")
        } catch (e: ClassCastException) {
            Gson().fromJson(Gson().toJson(request.params["taskId"]), String::class.java)
        } catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }
        DownloadManager.getInstance().resumeDownLoad(taskId)
        callback(Response(request.header))
    }


}
