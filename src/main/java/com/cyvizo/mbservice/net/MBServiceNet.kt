/*
 * Exposes a "net" service to a request/response middleware. process dispatches on the request's
 * method name to handlers that read ip, port and data from a map of params and pass them to one
 * shared DeviceDiscovery instance. Each handler answers once through the per-request callback.
 * Data that arrives later from UDP or TCP is pushed separately as MBEvent objects through the
 * delegate. Listen and stop calls both pass only a port, so the port is what ties a stop call to
 * an earlier listen call on this object.
 */
package com.cyvizo.mbservice.net

import android.app.Activity
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.mbservice.utils.NetWorkUtil
import com.cyvizo.xlink.devicediscovery.DeviceDiscovery
import org.json.JSONObject

/**
 * The delegate is the only route for receive events; the callback given to process carries the
 * single direct reply.
 */
class MBServiceNet(override val delegate: MBResponseDelegate) : MBService {

    /**
     * Used as the service name on every MBEvent emitted here, together with the event names
     * "UDPReceive" and "TCPReceive".
     */
    private val serviceName = "net"
    private val version = "1.0.0"

    /**
     * Created once per service object and used by every handler, so any state it keeps between
     * calls is shared across requests.
     */
    private val deviceDiscovery = DeviceDiscovery()

    /**
     * An unknown method name falls through to the else branch and throws NoMatchMethodException
     * with the header's service and method, and the callback is never invoked.
     */
    @Throws(NoMatchMethodException::class)
    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        when (request.method) {
            "getLocalIp" -> {
                // Replies with NetWorkUtil.getIpAddress for this activity, computed afresh on each
                // call.
                callback(Response(request.header, NetWorkUtil.getIpAddress(activity)))
            }
            //mbjson begin
            "sendUdpData" -> {
                sendUdpData(activity, request, callback)
            }
            "listenUdp" -> {
                listenUdp(request, callback)
            }
            "stopListenUdp" -> {
                stopListenUdp(request, callback)
            }
            "sendTcpData" -> {
                sendTcpData(request, callback)
            }
            "listenTcp" -> {
                listenTcp(request, callback)
            }
            "stopListenTcp" -> {
                stopListenTcp(request, callback)
            }
            "dispose" -> {
                // Answers true without calling deviceDiscovery, so UDP or TCP listeners started
                // through this object are left as they are.
                callback(Response(request.header, true))
            }
            "getVersion" -> {
                callback(Response(request.header, version))
            }
            //mbjson end
            else -> throw NoMatchMethodException(request.header.service, request.header.method)
        }
    }

    //mbjson begin
    private fun sendUdpData(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // Params must be a non-empty Map: a non-map throws a plain RuntimeException, and an empty
        // map or null params throw ParamsException. A missing or null "ip" becomes ParamsException
        // through the NullPointerException branch. The elvis only fires when params itself is
        // null, because let otherwise returns a non-null String.
        val ip: String = request.params ?.let {
            if (it !is Map<*, *>) { throw RuntimeException("params is not a obj, can not use this function") }
            if (it.isEmpty()) { throw ParamsException("Params is empty") }
            // An exception thrown inside a catch clause is not handled by the sibling clauses
            // below, so a Gson failure in the fallback propagates unchanged rather than as
            // ParamsException.
            try { (it["ip"] ?: throw NullPointerException()) as String }
            catch (ex: NullPointerException) { throw ParamsException("There is no param named ip!") }
            catch (ex: ClassCastException) { Gson().fromJson<String>(Gson().toJson(it["ip"]), String::class.java) }
            catch (ex: Exception) { throw ParamsException(ex.message ?: "") }
        } ?: throw ParamsException("Params is null")
        // Same checks as for ip, run again on the same params. A port that is not an Int, such as
        // the Double 8080.0, is written by Gson as 8080.0 and read back as the Integer 8080.
        val port: Int = request.params ?.let {
            if (it !is Map<*, *>) { throw RuntimeException("params is not a obj, can not use this function") }
            if (it.isEmpty()) { throw ParamsException("Params is empty") }
            try { (it["port"] ?: throw NullPointerException()) as Int }
            catch (ex: NullPointerException) { throw ParamsException("There is no param named port!") }
            catch (ex: ClassCastException) { Gson().fromJson<Int>(Gson().toJson(it["port"]), Int::class.javaObjectType) }
            catch (ex: Exception) { throw ParamsException(ex.message ?: "") }
        } ?: throw ParamsException("Params is null")
        // The outgoing UDP payload is a JSON object holding this device's IP, the target port and
        // a requestId, rather than caller-supplied data.
        val jsonObject = JSONObject()
        jsonObject.put("ip", NetWorkUtil.getIpAddress(activity))
        jsonObject.put("port", port)
        // requestId is the current time in milliseconds, so two sends within the same millisecond
        // carry the same value.
        jsonObject.put("requestId", System.currentTimeMillis())

        // Each value delivered to this callback is emitted as a "UDPReceive" event tagged with the
        // target port from params.
        deviceDiscovery.sendUdpData(ip, port, jsonObject.toString()){
            delegate.send(
                MBEvent(
                    serviceName,
                    "UDPReceive",
                    ReceiveData(port, it))
            )
        }
        // The reply goes out as soon as deviceDiscovery.sendUdpData returns. Anything received
        // reaches the caller only through delegate events, never through this response.
        callback(Response(request.header))
    }

    private fun listenUdp(request: Request, callback: (Response) -> Unit) {
        // Same extraction rules as in sendUdpData; only port is needed here.
        val port: Int = request.params ?.let {
            if (it !is Map<*, *>) { throw RuntimeException("params is not a obj, can not use this function") }
            if (it.isEmpty()) { throw ParamsException("Params is empty") }
            try { (it["port"] ?: throw NullPointerException()) as Int }
            catch (ex: NullPointerException) { throw ParamsException("There is no param named port!") }
            catch (ex: ClassCastException) { Gson().fromJson<Int>(Gson().toJson(it["port"]), Int::class.javaObjectType) }
            catch (ex: Exception) { throw ParamsException(ex.message ?: "") }
        } ?: throw ParamsException("Params is null")
        // The lambda's port parameter shadows the outer variable, so the event carries whatever
        // port deviceDiscovery passes to the callback.
        deviceDiscovery.listenUdp(port, null) { port, data ->
            delegate.send(
                MBEvent(
                    serviceName,
                    "UDPReceive",
                    ReceiveData(port, data))
            )
        }
        // Replies right after registration; later data arrives only as delegate events.
        callback(Response(request.header))
    }

    private fun stopListenUdp(request: Request, callback: (Response) -> Unit) {
        val port: Int = request.params ?.let {
            if (it !is Map<*, *>) { throw RuntimeException("params is not a obj, can not use this function") }
            if (it.isEmpty()) { throw ParamsException("Params is empty") }
            try { (it["port"] ?: throw NullPointerException()) as Int }
            catch (ex: NullPointerException) { throw ParamsException("There is no param named port!") }
            catch (ex: ClassCastException) { Gson().fromJson<Int>(Gson().toJson(it["port"]), Int::class.javaObjectType) }
            catch (ex: Exception) { throw ParamsException(ex.message ?: "") }
        } ?: throw ParamsException("Params is null")
        // Only the port identifies what to stop, so it has to match the port given to listenUdp.
        deviceDiscovery.stopListenUdp(port)
        callback(Response(request.header))
    }

    private fun sendTcpData(request: Request, callback: (Response) -> Unit) {
        // ip, port and data are each read with the same rules. A numeric value where a String is
        // expected, such as 5, is turned into the string "5" by the Gson fallback.
        val ip: String = request.params ?.let {
            if (it !is Map<*, *>) { throw RuntimeException("params is not a obj, can not use this function") }
            if (it.isEmpty()) { throw ParamsException("Params is empty") }
            try { (it["ip"] ?: throw NullPointerException()) as String }
            catch (ex: NullPointerException) { throw ParamsException("There is no param named ip!") }
            catch (ex: ClassCastException) { Gson().fromJson<String>(Gson().toJson(it["ip"]), String::class.java) }
            catch (ex: Exception) { throw ParamsException(ex.message ?: "") }
        } ?: throw ParamsException("Params is null")
        val port: Int = request.params ?.let {
            if (it !is Map<*, *>) { throw RuntimeException("params is not a obj, can not use this function") }
            if (it.isEmpty()) { throw ParamsException("Params is empty") }
            try { (it["port"] ?: throw NullPointerException()) as Int }
            catch (ex: NullPointerException) { throw ParamsException("There is no param named port!") }
            catch (ex: ClassCastException) { Gson().fromJson<Int>(Gson().toJson(it["port"]), Int::class.javaObjectType) }
            catch (ex: Exception) { throw ParamsException(ex.message ?: "") }
        } ?: throw ParamsException("Params is null")
        // data is mandatory, and a missing or null entry raises ParamsException naming data.
        val data: String = request.params ?.let {
            if (it !is Map<*, *>) { throw RuntimeException("params is not a obj, can not use this function") }
            if (it.isEmpty()) { throw ParamsException("Params is empty") }
            try { (it["data"] ?: throw NullPointerException()) as String }
            catch (ex: NullPointerException) { throw ParamsException("There is no param named data!") }
            catch (ex: ClassCastException) { Gson().fromJson<String>(Gson().toJson(it["data"]), String::class.java) }
            catch (ex: Exception) { throw ParamsException(ex.message ?: "") }
        } ?: throw ParamsException("Params is null")

        // Sends data exactly as given. Unlike sendUdpData, it adds no JSON wrapper or requestId
        // and registers no receive callback.
        deviceDiscovery.sendTcpData(ip, port, data)
        callback(Response(request.header))
    }

    private fun listenTcp(request: Request, callback: (Response) -> Unit) {
        // Same port extraction as in listenUdp.
        val port: Int = request.params ?.let {
            if (it !is Map<*, *>) { throw RuntimeException("params is not a obj, can not use this function") }
            if (it.isEmpty()) { throw ParamsException("Params is empty") }
            try { (it["port"] ?: throw NullPointerException()) as Int }
            catch (ex: NullPointerException) { throw ParamsException("There is no param named port!") }
            catch (ex: ClassCastException) { Gson().fromJson<Int>(Gson().toJson(it["port"]), Int::class.javaObjectType) }
            catch (ex: Exception) { throw ParamsException(ex.message ?: "") }
        } ?: throw ParamsException("Params is null")
        // Same shape as listenUdp, but emits "TCPReceive", again tagged with the port the callback
        // receives.
        deviceDiscovery.listenTcp(port, null) { port, data ->
            delegate.send(
                MBEvent(
                    serviceName,
                    "TCPReceive",
                    ReceiveData(port, data))
            )
        }
        // Replies immediately after handing the listener to deviceDiscovery.
        callback(Response(request.header))
    }

    private fun stopListenTcp(request: Request, callback: (Response) -> Unit) {
        // Same port extraction as in listenTcp.
        val port: Int = request.params ?.let {
            if (it !is Map<*, *>) { throw RuntimeException("params is not a obj, can not use this function") }
            if (it.isEmpty()) { throw ParamsException("Params is empty") }
            try { (it["port"] ?: throw NullPointerException()) as Int }
            catch (ex: NullPointerException) { throw ParamsException("There is no param named port!") }
            catch (ex: ClassCastException) { Gson().fromJson<Int>(Gson().toJson(it["port"]), Int::class.javaObjectType) }
            catch (ex: Exception) { throw ParamsException(ex.message ?: "") }
        } ?: throw ParamsException("Params is null")

        // Must name the same port passed to listenTcp, since nothing else identifies the listener.
        deviceDiscovery.stopListenTcp(port)
        callback(Response(request.header))
    }
    //mbjson end

}
