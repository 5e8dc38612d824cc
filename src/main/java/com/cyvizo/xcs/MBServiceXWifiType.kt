package com.cyvizo.xcs

import androidx.fragment.app.FragmentActivity
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.WifiRpc
import com.cyvizo.xlink.core.IRpc

class MBServiceXWifiType(val activity: FragmentActivity) : MBServiceType {
    override fun getName(): String {
        return "xwifi"
    }

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {

            private val iRpc: IRpc =
                WifiRpc(activity, getRpcSend())

            override fun getIRpc(): IRpc {
                return iRpc
            }
        }
    }
}
