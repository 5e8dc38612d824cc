/*
 * Registers the "xwasm" service, backed by a WasmRpc that receives the fragment activity and the
 * service's rpcSend. getService returns a new service object, and with it a new WasmRpc, on every
 * call.
 */
package com.cyvizo.xcs

import androidx.fragment.app.FragmentActivity
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.WasmRpc
import com.cyvizo.xlink.core.IRpc

class MBServiceXWASMType(val activity: FragmentActivity) : MBServiceType {
    override val name: String = "xwasm"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {

            private val iRpc: IRpc =
                WasmRpc(activity, rpcSend)

            override fun getIRpc(): IRpc {
                return iRpc
            }
        }
    }
}
