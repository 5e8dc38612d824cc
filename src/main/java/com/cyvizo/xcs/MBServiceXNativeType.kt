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

    override fun getName(): String {
        return "xnative"
    }

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name), IActivityResult, ILoginResult {

            private val iRpc: IRpc =
                NativeRpc(activity, getRpcSend(), openWebInApp, NativeRpcHandlerImpl(activity, getRpcSend()))

            override fun getIRpc(): IRpc {
                return iRpc
            }

            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                if (requestCode == 140)//画布界面
                {
                    if (resultCode == Activity.RESULT_OK) {
                        val map = mutableMapOf<String, String>()
                        map["imagePath"] = FilePathHelper.localPathToServicePath(CorrectHelper.correctFilePath())
                        XCSLog.e(getTAG(), "插入画布最终传递给web的数据：success -> " + GsonGetHelper.getGson().toJson(map))
                        val rpcRequest = (getIRpc() as NativeRpc).picRequest
                        if (rpcRequest != null) {
                            getRpcSend().sendResponse(rpcRequest, map)
                        }
                    } else {
                        XCSLog.e(getTAG(), "插入画布最终传递给web的数据：error")
                        val rpcRequest = (getIRpc() as NativeRpc).picRequest
                        if (rpcRequest != null) {
                            getRpcSend().sendResponse(rpcRequest, "")
                        }
                    }
                }
            }

            override fun loginSuccess(successResult: SuccessResult) {
                val rpcRequest = (getIRpc() as NativeRpc).picRequest
                if (rpcRequest != null) {
                    getRpcSend().sendResponse(rpcRequest, successResult)
                }
            }

            override fun loginError(errorResult: ErrorResult) {
                val rpcRequest = (getIRpc() as NativeRpc).picRequest
                if (rpcRequest != null) {
                    try {
                        getRpcSend().sendError(rpcRequest, 0, errorResult.errorMessage)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
