/*
 * Routes requests, given as JSON text or as Request objects, to registered services by service
 * name and sends their answers back through the delegate. Services must be registered into the
 * name-keyed cache before requests for them arrive. receive starts the work on the activity's
 * lifecycle scope and switches to the IO dispatcher. There, process validates the request, finds
 * the service and lets it answer through a callback. Any exception thrown during that work becomes
 * an error Response carrying the request header, and onCallback lets callers reach methods of
 * cached services by reflection.
 */
package com.cyvizo.mbmiddleware

import android.app.Activity
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import java.lang.reflect.Method
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MiddleCenter(private val delegate: MBResponseDelegate) {
    internal val tag = "MiddleCenter"
    /**
     * Keyed by service name; register overwrites an earlier entry with the same name, so the last
     * one registered wins.
     */
    private var serviceCache = mutableMapOf<String, MBService>()

    fun register(services: List<MBServiceType>) {
        for (service in services) {
            serviceCache[service.name] = service.getService(delegate)
        }
    }

    /**
     * receive needs a LifecycleOwner so that its work is cancelled along with the activity's
     * lifecycle; any other Activity fails here before anything is launched.
     */
    private fun getLifecycleScope(activity: Activity): CoroutineScope {
        if (activity is LifecycleOwner) {
            return activity.lifecycleScope
        }
        else {
            throw IllegalStateException("Activity is not a LifecycleOwner")
        }
    }

    fun receive(activity: Activity, data: String) {
        // Parsing happens before launch, so malformed JSON throws to the caller instead of
        // reaching the error handler below.
        val request = Gson().fromJson(data, Request::class.java)
        log { "----收到消息:$data" }
        val handler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            exception.message?.let {
                Log.e(tag, "----$it")
            }

            response(
                Response(
                    header = request.header,
                    error = Exception(exception)
                )
            )
        }
        getLifecycleScope(activity).launch(handler) {
            withContext(Dispatchers.IO) {
                this@MiddleCenter.process(activity, request)
            }
        }
    }

    fun receive(activity: Activity, request: Request) {
        val handler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            exception.message?.let {
                Log.e(tag, "----$it")
            }

            response(
                Response(
                    header = request.header,
                    error = Exception(exception)
                )
            )
        }
        getLifecycleScope(activity).launch(handler) {
            withContext(Dispatchers.IO) {
                this@MiddleCenter.process(activity, request)
            }
        }
    }

    internal fun response(response: Response) {
        log { "----回复消息:${Gson().toJson(response)}" }
        delegate.response(response.toWebResponse())
    }

    internal fun process(activity: Activity, request: Request) {
        request.validate()
        // validate throws on a bad header before the lookup. A name with no cached service ends in
        // NoMatchServiceException, which the handler in receive reports as an error response.
        val service = getService(request.service) ?: throw NoMatchServiceException(
            request.service,
            request.method
        )
        // Each Response the service passes to this callback is logged and forwarded to the
        // delegate.
        service.process(activity, request) {
            response(it)
        }
    }

    private fun getService(serviceName: String): MBService? {
        val map = mutableMapOf<String, MBService>()
        serviceCache.forEach {
            if (it.key == serviceName) {
                map[it.key] = it.value
            }
        }

        // Yields the service cached under exactly this name, or null if there is none.
        return map.entries.map { it.value }.firstOrNull()
    }

    fun onCallback(
        clazz: Class<*>,
        methodName: String,
        invoker: (method: Method, service: MBService) -> Unit,
        vararg parameterTypes: Class<*>
    ) {
        serviceCache.forEach {
            if (clazz.isInstance(it.value)) {
                // getDeclaredMethod looks only at methods declared on clazz itself, and throws if
                // none matches the name and parameter types.
                val method = clazz.getDeclaredMethod(methodName, *parameterTypes)
                method.isAccessible = true
                invoker(method, it.value)
            }
        }
    }

    /**
     * Builds the message lazily and catches any exception from it or from Log, so a failure while
     * logging does not stop request handling.
     */
    private fun log(message: () -> String) {
        try {
            Log.d(tag, message())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
