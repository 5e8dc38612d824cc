/*
 * Registers a service under the name "custom_things", whose calls are handled by a C10sRpc built
 * from the fragment activity and the service's rpcSend. Each getService call creates a new service
 * and a new RPC.
 */
package com.cyvizo.xcs

import androidx.fragment.app.FragmentActivity
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.C10sRpc
import com.cyvizo.xlink.core.IRpc

class MbServiceC10sType(val activity: FragmentActivity) : MBServiceType {
    override val name: String = "custom_things"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {

            private val iRpc: IRpc =
                C10sRpc(activity, rpcSend)

            override fun getIRpc(): IRpc {
                return iRpc
            }
        }
    }
}
