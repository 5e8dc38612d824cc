/*
 * Parses a scanned QR payload as JSON and sends the outcome to one of three callbacks. If all five
 * string fields are present and sn matches the device's non-empty SN, an UploadPicData is built
 * and passed to jumpToTransmitFragment on the UI thread. Missing fields, a different SN or invalid
 * JSON call onQrCodeErr. With no network, a throttled toast is shown and onHasResultFalse is
 * called. The raw payload is stored on QrCodeScanFragment before any check, and the toast
 * timestamp is shared by every call.
 */
package com.cyvizo.xcs.camera

import android.app.Activity
import com.cyvizo.xcs.data.UploadPicData
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.NetworkUtils
import com.cyvizo.xcs.util.extend.ToastType
import com.cyvizo.xcs.util.extend.showTopToast
import org.json.JSONObject

object QrCodeCheckHelper {
    private const val TAG = "QrCodeCheckHelper"
    /**
     * Kept across calls so the no-network toast shows at most once per CAN_TOAST_TIME window.
     */
    private var lastToastTime = 0L
    fun checkQrCodeInfo(
        activity: Activity,
        decodeResult: String,
        onQrCodeErr: () -> Unit = { },
        jumpToTransmitFragment: (UploadPicData) -> Unit,
        onHasResultFalse: () -> Unit = {},
    ) {
        try {
            val jsonObject = JSONObject(decodeResult)
            // get throws when a key is missing, which ends in the catch and onQrCodeErr; a value
            // that is present but not a String becomes null through as?.
            val uToken = jsonObject.get("uToken") as? String
            val url = jsonObject.get("url") as? String
            val sn = jsonObject.get("sn") as? String
            val id = jsonObject.get("id") as? String
            val baseUrl = jsonObject["baseUrl"] as? String
            // Stored even when the checks below reject the code.
            QrCodeScanFragment.qrCodeInfo = decodeResult
            if (uToken!=null&&url!=null&&sn!=null&&id!=null&&baseUrl!=null) {
                // An empty device SN rejects every scanned code, whatever sn it carries.
                if (CorrectHelper.getDeviceSNCode() == "" || CorrectHelper.getDeviceSNCode() != sn) {
                    onQrCodeErr.invoke()
                    return
                } else {
                    XCSLog.d(TAG, "pic File " + CorrectHelper.correctBufferFilePath())
                    XCSLog.d(TAG, "url $url")
                    XCSLog.d(TAG, "base $baseUrl")
                    if (!NetworkUtils.isNetworkConnected(activity)) {
                        activity.runOnUiThread{
                            val tempTime = System.currentTimeMillis()
                            // A second failure within CAN_TOAST_TIME milliseconds of the last
                            // shown toast stays silent, though onHasResultFalse still fires.
                            if (tempTime - lastToastTime > QrCodeScanFragment.CAN_TOAST_TIME) {
                                activity.showTopToast( LanguageUtil.getLanguageString("app_v2_2.please_check_network"), ToastType.TYPE_INFO)
                                lastToastTime = tempTime
                            }

                        }
                        // Called at once on the caller's thread and does not wait for the posted
                        // toast block.
                        onHasResultFalse.invoke()
                        return
                    } else {
                        // The image path comes from CorrectHelper, not from the QR payload.
                        val uploadPicData = UploadPicData(
                            baseUrl,
                            uToken,
                            CorrectHelper.correctBufferFilePath(),
                            id,
                            url,
                            sn
                        )
                        activity.runOnUiThread{
                            jumpToTransmitFragment.invoke(uploadPicData)
                        }


                        return
                    }
                }
            } else {
                onQrCodeErr.invoke()
            }
        } catch (e: Exception) {
            XCSLog.d(TAG, "转换为jsonObject失败：${e.message}")
            onQrCodeErr.invoke()
        }
    }
}
