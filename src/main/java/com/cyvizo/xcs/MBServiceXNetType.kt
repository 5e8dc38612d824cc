/*
 * Registers the "xnet" middleware service, which forwards its calls to a DeviceDiscoveryRpc built
 * from the activity and this service's rpcSend. Each getService call creates a new service object
 * with its own RPC instance.
 */
package com.cyvizo.xcs

import android.app.Activity
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.devicediscovery.DeviceDiscoveryRpc

class MBServiceXNetType(val activity: Activity) : MBServiceType {
    override val name: String = "xnet"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {

            private val iRpc: IRpc =
                DeviceDiscoveryRpc(activity, rpcSend)

            override fun getIRpc(): IRpc {
                return iRpc
            }
        }
    }
}
