/*
 * Registers the "xnative" middleware service, whose calls are handled by a NativeRpc bound to the
 * hosting activity. Each getService call builds a new anonymous MBServiceXCS that also receives
 * activity results and login outcomes. Each of these callbacks answers whatever request NativeRpc
 * currently holds in picRequest, sending it through the same rpcSend that NativeRpc and its
 * handler were given. A camera-correct result sends either a map with the image path or an empty
 * string, login success sends the result object, and login error sends an error with code 0.
 */
package com.cyvizo.xcs

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.camera.CorrectHelper
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.login.ErrorResult
import com.cyvizo.xcs.login.SuccessResult
import com.cyvizo.xcs.rpc.NativeRpc
import com.cyvizo.xcs.util.GsonGetHelper
import com.cyvizo.xlink.core.IRpc

class MBServiceXNativeType(val activity: AppCompatActivity, val openWebInApp: (String) -> Unit) :
    MBServiceType {

    override val name: String = "xnative"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name), IActivityResult, ILoginResult {

            /**
             * The RPC is created once per service object, and NativeRpc and NativeRpcHandlerImpl
             * share the same rpcSend, so replies from both go out through this service.
             */
            private val iRpc: IRpc =
                NativeRpc(activity, rpcSend, openWebInApp, NativeRpcHandlerImpl(activity, rpcSend))

            override fun getIRpc(): IRpc {
                return iRpc
            }

            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                // Any other request code is ignored, and nothing is sent for it.
                if (requestCode == NewMainActivity.REQUEST_CAMERA_CORRECT_CODE)//画布界面
                {
                    if (resultCode == Activity.RESULT_OK) {
                        val map = mutableMapOf<String, String>()
                        // FilePathHelper converts the local path from CorrectHelper before it is
                        // sent to the web side under the key "imagePath".
                        map["imagePath"] = FilePathHelper.localPathToServicePath(CorrectHelper.correctFilePath())
                        XCSLog.e(TAG, "插入画布最终传递给web的数据：success -> " + GsonGetHelper.gson.toJson(map))
                        val rpcRequest = (getIRpc() as NativeRpc).picRequest
                        // When no request is pending, the result is dropped.
                        if (rpcRequest != null) {
                            rpcSend.sendResponse(rpcRequest, map)
                        }
                    } else {
                        XCSLog.e(TAG, "插入画布最终传递给web的数据：error")
                        val rpcRequest = (getIRpc() as NativeRpc).picRequest
                        if (rpcRequest != null) {
                            // Any result code other than RESULT_OK, including a cancel, still
                            // answers the pending request, with an empty string rather than an
                            // error.
                            rpcSend.sendResponse(rpcRequest, "")
                        }
                    }
                }
            }

            override fun loginSuccess(successResult: SuccessResult) {
                val rpcRequest = (getIRpc() as NativeRpc).picRequest
                if (rpcRequest != null) {
                    rpcSend.sendResponse(rpcRequest, successResult)
                }
            }

            override fun loginError(errorResult: ErrorResult) {
                val rpcRequest = (getIRpc() as NativeRpc).picRequest
                if (rpcRequest != null) {
                    // A failure thrown while sending the error is caught and only printed.
                    try {
                        rpcSend.sendError(rpcRequest, 0, errorResult.errorMessage)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
