/*
 * Exposes an AppRpc as the "xapp" service and hands it the three host callbacks unchanged, so the
 * RPC can report a web-path change, reload the WebView or start the local service.
 */
package com.cyvizo.xcs

import androidx.appcompat.app.AppCompatActivity

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.AppRpc
import com.cyvizo.xlink.core.IRpc

class MBServiceXAppType(
    val activity: AppCompatActivity,
    val notifyCurrentWebPathChange: (String) -> Unit,
    val reloadWebView: () -> Unit,
    val startLocalService: () -> Unit
) : MBServiceType {
    override val name: String = "xapp"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {
            /**
             * Built once per service object, using the callbacks given to this type's constructor.
             */
            private val iRpc: IRpc =
                AppRpc(activity, rpcSend, notifyCurrentWebPathChange, reloadWebView, startLocalService)

            override fun getIRpc(): IRpc = iRpc
        }
    }
}
