/*
 * Serves the "custom-material" service through a MaterialRpc and answers its pending camera-edit
 * request when an activity result comes back. The pending request sits in
 * MaterialRpc.cameraEditRequest. onActivityResult replies to it through rpcSend and clears it.
 */
package com.cyvizo.xcs

import android.app.Activity
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.MaterialRpc
import com.cyvizo.xlink.core.IRpc

class MBServiceMaterialType(val activity: AppCompatActivity) : MBServiceType {

    override val name: String = "custom-material"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return MaterialService(this, delegate, name)
    }

    class MaterialService(
        type: MBServiceMaterialType,
        delegate: MBResponseDelegate,
        name: String
    ) : MBServiceXCS(delegate, name), IActivityResult {
        /**
         * The same rpcSend goes to both MaterialRpc and its NativeRpcHandlerImpl, so replies from
         * both carry this service's name.
         */
        private val iRpc: IRpc = MaterialRpc(
            type.activity,
            rpcSend,
            NativeRpcHandlerImpl(
                type.activity,
                rpcSend
            )
        )

        override fun getIRpc(): IRpc = iRpc

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Results with any other request code are ignored.
            when (requestCode) {
                100 -> {
                    // The cast cannot fail, because iRpc is only ever built as a MaterialRpc.
                    val rpc = iRpc as MaterialRpc
                    // For code 100 only a non-OK result is answered, with an empty string; on
                    // RESULT_OK the request stays pending.
                    if (resultCode != Activity.RESULT_OK) {
                        rpc.cameraEditRequest?.let {
                            rpcSend.sendResponse(it, "")
                        }
                        rpc.cameraEditRequest = null
                    }
                }
                NewMainActivity.REQUEST_CAMERA_EDIT_CODE -> {
                    val rpc = iRpc as MaterialRpc
                    if (resultCode == Activity.RESULT_OK) {
                        // An OK result without a photoPath extra sends nothing, but the request is
                        // still cleared below.
                        val path = data?.getStringExtra("photoPath")
                        rpc.cameraEditRequest?.let {
                            if (path != null) {
                                // The path is returned in web form, so "app/x.jpg" becomes
                                // "localhost/app/x.jpg".
                                rpcSend.sendResponse(it, FilePathHelper.localPathToWebPath(path))
                            }
                        }
                    } else {
                        rpc.cameraEditRequest?.let {
                            rpcSend.sendResponse(it, "")
                        }
                    }
                    // Cleared on every outcome, so a later result cannot answer the same request
                    // twice.
                    rpc.cameraEditRequest = null
                }
            }
        }
    }
}
