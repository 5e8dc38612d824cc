/*
 * Exposes a local server's lifecycle to the middleware. initService builds a ServerManager,
 * registers it and starts it, and stopService stops and unregisters it. isServiceUseful reports a
 * flag that the server updates.
 */
package com.cyvizo.mbservice.localservice

import android.app.Activity
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.mbservice.localservice.server.ServerManager

class MBServiceLocalService(override val delegate: MBResponseDelegate) : MBService {
    /**
     * Starts false and changes only when ServerManager invokes callServiceStatus; stopService does
     * not reset it.
     */
    private var isServiceUseful: Boolean = false
    private var serverManager: ServerManager? = null

    @Throws(NoMatchMethodException::class)
    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        when(request.header.method){
            "initService"->{
                initService(activity, request, callback)
            }
            "stopService"->{
                stopService(request, callback)
            }
            "isServiceUseful"->{
                isServiceUseful(request, callback)
            }
            else->{
                throw NoMatchMethodException(request.header.service,request.header.method)
            }
        }

    }

    private fun isServiceUseful(request: Request, callback: (Response) -> Unit) {
        callback(Response(request.header,isServiceUseful))
    }

    /**
     * No reply is sent here: the request is answered only when ServerManager invokes callBack,
     * with whatever value it passes as the response data.
     */
    private fun initService(activity: Activity, request: Request, callback: (Response) -> Unit) {
        serverManager = ServerManager(activity = activity,
            callBack = {
                        callback(Response(request.header,it))
                       },
            callServiceStatus = {
                                 isServiceUseful = it
                                 }
        ).also {
            it.register()
            it.startServer()
        }
    }

    private fun stopService(request: Request, callback: (Response) -> Unit){
        // If initService never ran, serverManager is null and only the reply is sent.
        serverManager?.let {
            it.stopServer()
            it.unRegister()
        }
        callback(Response(request.header))
    }
}
