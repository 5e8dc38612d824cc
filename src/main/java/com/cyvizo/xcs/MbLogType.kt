/*
 * Registers the "xlog" service, backed by LogRpc. LogRpc gets a NativeRpcHandlerImpl that shares
 * this service's rpcSend only when the activity is an AppCompatActivity; otherwise it gets null.
 */
package com.cyvizo.xcs

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.LogRpc
import com.cyvizo.xlink.core.IRpc

class MbLogType(val activity: Activity) : MBServiceType {
    override val name: String = "xlog"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {

            private val iRpc: IRpc =
                LogRpc(activity, rpcSend, (activity as? AppCompatActivity)?.let { NativeRpcHandlerImpl(it, rpcSend) })

            override fun getIRpc(): IRpc {
                return iRpc
            }
        }
    }
}
