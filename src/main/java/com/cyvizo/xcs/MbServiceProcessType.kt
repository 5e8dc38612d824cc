/*
 * Registers the "process_task" service type. Each getService call builds a new MBServiceXCS whose
 * RPC handler is a ProcessRpc sending replies through that service's rpcSend.
 */
package com.cyvizo.xcs

import android.app.Activity

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.ProcessRpc
import com.cyvizo.xlink.core.IRpc

class MbServiceProcessType(val activity: Activity) : MBServiceType {
    override val name: String = "process_task"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {
            /**
             * Built once per service object and reused by every getIRpc call.
             */
            private val iRpc = ProcessRpc(activity, rpcSend)
            override fun getIRpc(): IRpc {
                return iRpc
            }

        }
    }
}
