/*
 * Registers the "xwifi" service, backed by a WifiRpc that receives the fragment activity and the
 * service's rpcSend. getService returns a new service object, and with it a new WifiRpc, on every
 * call.
 */
package com.cyvizo.xcs

import androidx.fragment.app.FragmentActivity
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.WifiRpc
import com.cyvizo.xlink.core.IRpc

class MBServiceXWifiType(val activity: FragmentActivity) : MBServiceType {
    override val name: String = "xwifi"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {

            private val iRpc: IRpc =
                WifiRpc(activity, rpcSend)

            override fun getIRpc(): IRpc {
                return iRpc
            }
        }
    }
}
