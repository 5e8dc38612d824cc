/*
 * Exposes file upload to the middleware as a service with two methods, dispatched by process.
 * Params arrive as an untyped map, and requireParam takes each key and coerces it to the wanted
 * type. uploadFile gives the upload a numeric id, starts HttpUploader, and replies at once with
 * that id. Success, error and progress arrive later as events sent through delegate and tagged
 * with the id, and cancelUpload takes the same id.
 */
package com.cyvizo.mbservice.upload

import android.app.Activity

import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import kotlin.random.Random

class MBServiceUpload(override val delegate: MBResponseDelegate) : MBService {

    companion object {
        /**
         * The counter is shared by all instances and starts at a random value from 10000 to 19999.
         * Ids then count up, so they are unique within the process.
         */
        private val nextUploadId = AtomicInteger(Random.nextInt(10000, 20000))
    }

    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        when (request.method) {
            "uploadFile" -> uploadFile(request, callback)
            "cancelUpload" -> cancelUpload(request, callback)
            else -> throw NoMatchMethodException(request.header.service, request.header.method)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun checkedParams(request: Request): Map<String, Any?> {
        // Null, non-map and empty params are rejected here. The unchecked cast does not check the
        // types of keys or values.
        val paramsAny: Any = request.params ?: throw ParamsException("Params is null")
        if (paramsAny is Map<*, *>) {
            if (paramsAny.isEmpty()) throw ParamsException("Params is empty")
            return paramsAny as Map<String, Any?>
        }
        throw RuntimeException("params is not a obj, can not use this function")
    }

    private inline fun <reified T : Any> requireParam(request: Request, key: String, message: String): T {
        // A missing key and a key mapped to null both raise ParamsException with the caller's
        // message.
        val value = checkedParams(request)[key] ?: throw ParamsException(message)

        try {
            // With reified T, the cast checks the runtime class, but type arguments such as
            // Map<String, String> are erased and are not checked.
            return value as T
        }catch (e:ClassCastException){
            // Fall back to a JSON round trip to convert the value to the wanted type
            val json = Gson().toJson(value)
            // For example, a Double 2.0 requested as Int fails the cast, is written as "2.0", and
            // is parsed again by Gson.
            return Gson().fromJson(json, T::class.java)
        }catch (e:Exception){
            // Exceptions thrown inside the Gson fallback are not caught by this clause.
            throw ParamsException(e.message ?: "")
        }
    }

    private fun cancelUpload(request: Request, callback: (Response) -> Unit) {
        val id = requireParam<String>(request, "id", "There is no param named id!")
        HttpUploader.cancelUpload(id)
        // The reply is an empty response even when the id has no pending upload.
        callback(Response(request.header))
    }

    private fun uploadFile(request: Request, callback: (Response) -> Unit) {

        // The id is taken before the params are checked, so a rejected request still uses up a
        // number.
        val id = nextUploadId.getAndIncrement().toString()

        val filePath = requireParam<String>(request, "filePath", "There is no param named filePath!")
        val url = requireParam<String>(request, "url", "There is no param named url!")
        val params = requireParam<Map<String, String>>(request, "params", "There is no param named params!")
        val paramsType = requireParam<Int>(request, "paramsType", "There is no param named paramsType!")
        val contentType = requireParam<String>(request, "contentType", "There is no param named contentType!")

        val file = File(filePath)

        // A missing path or a directory makes this throw before callback runs, and the exception
        // propagates out of process.
        HttpUploader.uploadFile(id, file, url, params, paramsType, contentType,
                onSuccess = {
                    delegate.send(UploadSuccess(id).toEvent())
                },
                onError = {
                    delegate.send(UploadError(id, it).toEvent())
                },
                onProgress = {
                    delegate.send(UploadProgress(id, it).toEvent())
                })

        // The id returns right away, and the caller matches later events and cancels by it.
        callback(Response(request.header, id))
    }
}
