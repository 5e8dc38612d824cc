/*
 * Registers the "order_database" service type. Each getService call builds a new MBServiceXCS
 * whose RPC handler is a ShopOrderRpc tied to that service's rpcSend channel.
 */
package com.cyvizo.xcs

import android.app.Activity

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.ShopOrderRpc
import com.cyvizo.xlink.core.IRpc

class MbServiceLinkOrderDataBaseType (val activity: Activity): MBServiceType {
    override val name: String = "order_database"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {
            /**
             * Created once per service instance, so every getIRpc call on that service returns the
             * same handler.
             */
            private val iRpc = ShopOrderRpc(activity, rpcSend)
            override fun getIRpc(): IRpc {
                return iRpc
            }
        }
    }
}
