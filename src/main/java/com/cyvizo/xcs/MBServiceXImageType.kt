/*
 * Provides the "ximage" service. Each getService call creates one PictureCompressRpc from the
 * activity and the inherited rpcSend, and getIRpc returns it for every request.
 */
package com.cyvizo.xcs

import androidx.fragment.app.FragmentActivity
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.PictureCompressRpc
import com.cyvizo.xlink.core.IRpc

class MBServiceXImageType(val activity: FragmentActivity) :
    MBServiceType {
    override val name = "ximage"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {

            private val iRpc: IRpc = PictureCompressRpc(activity, rpcSend)

            override fun getIRpc() = iRpc
        }
    }
}
