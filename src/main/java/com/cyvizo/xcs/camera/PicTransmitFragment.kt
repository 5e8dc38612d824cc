/*
 * Uploads a corrected photo to cloud storage inside a dialog and reports each stage to a remote
 * endpoint tied to a scanned QR code. initData reads UploadPicData from the arguments, posts a
 * "scaned" status, and starts the upload through CloudUpload. The upload callback posts
 * "upload-success" or "upload-error" and closes the dialog through returnToCorrectPhotoPage, which
 * tells the listener whether the outcome was a success. A timeout Runnable and a confirmed cancel
 * both set hasCancel, so a late upload result does not close the dialog a second time. Every HTTP
 * call is kept in calls so that cancelTask can cancel it.
 */
package com.cyvizo.xcs.camera

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.ViewModelProvider
import com.cyvizo.xcs.R
import com.cyvizo.xcs.base.BaseDialogFragment
import com.cyvizo.xcs.camera.vm.PicTransmitVM
import com.cyvizo.xcs.cloud.CloudCallback
import com.cyvizo.xcs.cloud.CloudUpload
import com.cyvizo.xcs.data.UploadPicData
import com.cyvizo.xcs.databinding.FragmentPicTransmitBinding
import com.cyvizo.xcs.dialog.BtnCallback
import com.cyvizo.xcs.dialog.CancelTransmitDialog
import com.cyvizo.xcs.events.EventNames
import com.cyvizo.xcs.events.PhotoAlignment
import com.cyvizo.xcs.events.PhotoAlignmentEnum
import com.cyvizo.xcs.events.SensorsTrack
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.SPUtil
import com.cyvizo.xcs.util.ScanQRHttpRequestUtil
import okhttp3.Call
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID

class PicTransmitFragment : BaseDialogFragment<FragmentPicTransmitBinding, PicTransmitVM>(),
    View.OnClickListener {

    companion object {
        const val TAG = "PicTransmitFragment"
        /**
         * Shared by all instances through the companion object; set to true in initData and reset
         * to false in onDismiss.
         */
        var isShowing = false
    }

    /**
     * Created on the first cancel click and reused on later clicks.
     */
    private var cancleTransmitDialog: CancelTransmitDialog? = null

    /**
     * Starts as a no-op, so the invoke in returnToCorrectPhotoPage is harmless when no listener
     * has been set.
     */
    private var callBack: ((Boolean) -> Unit)? = { }


    /**
     * Collects the status calls from initData, the cancel button and both upload results, so
     * cancelTask can cancel those whose isExecuted is still false.
     */
    private val calls = arrayListOf<Call>()
    private var uploadPicData: UploadPicData? = null

    override fun getViewModel(): PicTransmitVM = ViewModelProvider(this).get(PicTransmitVM::class.java)

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentPicTransmitBinding = FragmentPicTransmitBinding.inflate(inflater, container, false)

    fun setOnResultListener(listener: (Boolean) -> (Unit)) {
        callBack = listener
    }

    //图片传输超时时间(秒)
    private val maxTimeoutTime : Int by lazy {
        SPUtil.getInstance(requireContext()).getInt("PIC_TRANSMIT_FRAGMENT_TIMEOUT_TIME", 30)
    }

    /**
     * Lazy, so postDelayed and removeCallbacks get the same Runnable instance; removeCallbacks
     * only removes a matching instance. hasCancel is set first so a later upload result returns
     * without navigating.
     */
    private val delayCall by lazy {
        Runnable {
            hasCancel = true
            //取消
            cancelTask()
            returnToCorrectPhotoPage(QrCodeScanFragment.QR_SCAN_FAIL)
        }
    }

    /**
     * Called on upload success, upload failure and cancelTask, so the timeout cannot fire after a
     * result is known.
     */
    private fun removeCallback() {
        viewBinding.tvLoading?.removeCallbacks(delayCall)
    }

    /**
     * Stops the cloud upload, the pending HTTP calls and the timer. Any throwable is swallowed so
     * that onDestroy always finishes.
     */
    private fun cancelTask() {
        try {
            CloudUpload.instance.cancelUpload()
            calls.forEach {
                if (!it.isExecuted()) {
                    it.cancel()
                }
            }
            removeCallback()
        } catch (_: Throwable) {
        }
    }

    override fun initView() {
        // The sending label starts at "0%". onProgress later rewrites it with the same format
        // string.
        viewBinding.tvLoading.text =
            String.format(LanguageUtil.getLanguageString("app_v2_2.sending", listOf("%s")), "0%")

        viewBinding.tvLoad.text =
            LanguageUtil.getLanguageString("app_v2_2.sending_picture_please")
        viewBinding.tvTitle.text = LanguageUtil.getLanguageString("app_v2_2.send_picture")
        viewBinding.tvCancel.setOnClickListener(this)

        // Starts the timeout countdown once the view exists; with the default of 30 the Runnable
        // runs after 30 * 1000 = 30000 ms.
        viewBinding.tvLoading.postDelayed(delayCall, maxTimeoutTime * 1000L)

        // Consumes only the back key's ACTION_UP, so back cannot close the dialog while sending.
        // Other keys and the down event return false and are handled as usual.
        dialog?.setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP
        }

       // Registered against viewLifecycleOwner, so this always-enabled callback only logs, and it
       // blocks the activity's back handling just while this view lives.
       if(activity != null)
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,object:OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                XCSLog.d(TAG, "图片传输中，禁用返回")
            }

        })
    }

    /**
     * Set only in returnToCorrectPhotoPage, together with result below.
     */
    private var hasBack = false
    /**
     * Set by the timeout Runnable and by a confirmed cancel. Both upload callbacks check it before
     * navigating.
     */
    private var hasCancel = false

    private var result:String? = null
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isShowing = false
    }


    /**
     * Only a serializable UploadPicData under "uploadPicData" is accepted. Anything else leaves
     * uploadPicData null, and the dialog is dismissed before any request. isShowing is set before
     * that check, so onDismiss still clears it.
     */
    override fun initData() {
        val arg = arguments?.getSerializable("uploadPicData")
        uploadPicData = if (arg is UploadPicData) {
            arg
        } else {
            null
        }
        isShowing = true
        if (uploadPicData == null) {
            dismissAllowingStateLoss()
            return
        }

        //告诉服务器已经成功接受二维码信息 等待发送背景图
        val requestData = ScanQRHttpRequestUtil.createScanQrRequestBody(
            uploadPicData!!.id,
            "ext:photo_transfer",
            "scaned",
            ScanQRHttpRequestUtil.createRequestBodyData(uploadPicData!!.sn, false)
        )
        // A failed "scaned" notification is only logged and does not stop the upload.
        val call = ScanQRHttpRequestUtil.sendPostRequest(
            uploadPicData!!.url,
            requestData,
            uploadPicData!!.uToken,
            object : ScanQRHttpRequestUtil.ResponseListener {
                override fun onSuccess() {
                    XCSLog.d(
                        TAG,
                        "成功拿到接收扫描二维码成功信息的返回"
                    )
                }

                override fun onFail() {
                    XCSLog.d(
                        TAG,
                        "--没有--成功拿到接收扫描二维码成功信息的返回"
                    )
                }
            }
        )
        calls.add(call)
        // The call is registered first, so a cancel during the upload can also reach it.
        startUpload()
    }

    /**
     * The right button confirms the cancel: it stops the upload, marks hasCancel, posts
     * "upload-cancel" and returns with null. The listener then receives false.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.tv_cancel) {
            if (cancleTransmitDialog == null) {
                cancleTransmitDialog = CancelTransmitDialog(object : BtnCallback {
                    override fun onLeftBtnClick() {

                    }

                    override fun onRightBtnClick() {
                        XCSLog.d(TAG, "用户点击取消传输操作")

                        CloudUpload.instance.cancelUpload()

                        hasCancel = true
                        val requestData = ScanQRHttpRequestUtil.createScanQrRequestBody(
                            uploadPicData!!.id,
                            "ext:photo_transfer",
                            "upload-cancel",
                            ScanQRHttpRequestUtil.createRequestBodyData(uploadPicData!!.sn!!, false)
                        )
                        val call = ScanQRHttpRequestUtil.sendPostRequest(
                            uploadPicData!!.url!!,
                            requestData,
                            uploadPicData!!.uToken!!,
                            object : ScanQRHttpRequestUtil.ResponseListener {
                                override fun onSuccess() {
                                    XCSLog.d(
                                        TAG,
                                        "成功拿到接收取消传输动作信息的返回"
                                    )
                                }

                                override fun onFail() {
                                    XCSLog.d(
                                        TAG,
                                        "--没有--成功拿到接收取消传输动作信息的返回"
                                    )
                                }
                            }
                        )
                        calls.add(call)
                        returnToCorrectPhotoPage(null)
                    }
                })
            }

            // Guards against showing the confirmation dialog twice while it is already visible.
            if (cancleTransmitDialog?.isVisible == true) return
            cancleTransmitDialog?.show(childFragmentManager, "cancleTransMission")
        }
    }

    override fun bindObserver() {

    }

    private fun startUpload() {
        // toPath is a computed property, so each upload gets a fresh remote path.
        CloudUpload.instance.startUploadCorrectPic(requireActivity(),
            uploadPicData!!.baseUrl,
            uploadPicData!!.uToken,
            File(uploadPicData!!.file), toPath, object : CloudCallback {
                // The progress string is read as a fraction and scaled. For example, "0.456"
                // becomes 45, and a following "0.459" also gives 45 and is skipped. Text that
                // cannot be parsed counts as 0.
                private var lastProgress = 0
                override fun onProgress(progress: String) {
                    XCSLog.e(TAG, "process -> $progress")
                    val target = try {
                        (progress.toFloat() * 100).toInt()
                    } catch (_: Throwable) {
                        0
                    }
                    if (target == lastProgress) {
                        return
                    }
                    lastProgress = target
                    // The text change is posted to the view's queue, so it runs on the thread that
                    // owns the view whatever thread the callback arrives on.
                    viewBinding.tvLoading?.let { tvLoading ->
                        tvLoading.post {
                            tvLoading.text =
                                String.format(
                                    LanguageUtil.getLanguageString("app_v2_2.sending", listOf("%s")),
                                    "${target}%"
                                )
                        }
                    }
                }

                // Stops the timer, records a "success" event, closes any open confirmation dialog
                // and posts "upload-success" with the upload result. It navigates with
                // QR_SCAN_SUCCESS unless a cancel or timeout already did.
                override fun onSuccess(result: String) {
                    removeCallback()
                    XCSLog.d(TAG, "上传成功：$result")
                    SensorsTrack.instance
                        .send(
                            EventNames.photoAlignment.value,
                            PhotoAlignment(
                                PhotoAlignmentEnum.crossPlatformTransfer.value,
                                "success"
                            )
                        )
                    this@PicTransmitFragment.activity?.runOnUiThread {
                        cancleTransmitDialog?.dismissAllowingStateLoss()
                    }

                    val requestData = ScanQRHttpRequestUtil.createScanQrRequestBody(
                        uploadPicData!!.id,
                        "ext:photo_transfer",
                        "upload-success",
                        ScanQRHttpRequestUtil.createRequestBodyData(uploadPicData!!.sn, true, result)
                    )

                    val call = ScanQRHttpRequestUtil.sendPostRequest(
                        uploadPicData!!.url,
                        requestData,
                        uploadPicData!!.uToken,
                        object : ScanQRHttpRequestUtil.ResponseListener {
                            override fun onSuccess() {
                                XCSLog.d(
                                    TAG,
                                    "成功拿到接收成功上传背景信息的返回"
                                )
                            }

                            override fun onFail() {
                                XCSLog.d(
                                    TAG,
                                    "--没有--成功拿到接收成功上传背景信息的返回"
                                )
                            }
                        }
                    )
                    calls.add(call)
                    if (hasCancel) {
                        return
                    }
                    returnToCorrectPhotoPage(QrCodeScanFragment.QR_SCAN_SUCCESS)
                }

                // Mirrors onSuccess: it sends a "fail" event and "upload-error", then navigates
                // with QR_SCAN_FAIL unless hasCancel is already set.
                override fun onFailure(error: String, code: Int) {
                    XCSLog.d(TAG, "上传背景失败：$error")
                    removeCallback()
                    SensorsTrack.instance
                        .send(
                            EventNames.photoAlignment.value,
                            PhotoAlignment(
                                PhotoAlignmentEnum.crossPlatformTransfer.value,
                                "fail"
                            )
                        )
                    this@PicTransmitFragment.activity?.runOnUiThread {
                        cancleTransmitDialog?.dismissAllowingStateLoss()
                    }
                    val requestData = ScanQRHttpRequestUtil.createScanQrRequestBody(
                        uploadPicData!!.id,
                        "ext:photo_transfer",
                        "upload-error",
                        ScanQRHttpRequestUtil.createRequestBodyData(uploadPicData!!.sn, false)
                    )
                    val call = ScanQRHttpRequestUtil.sendPostRequest(
                        uploadPicData!!.url,
                        requestData,
                        uploadPicData!!.uToken,
                        object : ScanQRHttpRequestUtil.ResponseListener {
                            override fun onSuccess() {
                                XCSLog.d(
                                    TAG,
                                    "成功拿到接收成功上传背景--失败--信息的返回"
                                )
                            }

                            override fun onFail() {
                                XCSLog.d(
                                    TAG,
                                    "--没有--成功拿到接收成功上传背景--失败--信息的返回"
                                )
                            }
                        }
                    )
                    calls.add(call)
                    if (hasCancel) {
                        return
                    }
                    returnToCorrectPhotoPage(QrCodeScanFragment.QR_SCAN_FAIL)
                }
            })
    }

    /**
     * Builds XcsApp/CameraLocation/<yyyy-MM-dd>/<random UUID>.jpg with the platform separator. The
     * UUID keeps uploads made on the same day from sharing a name.
     */
    private val toPath: String
        get() {
            val currentDate = LocalDate.now()
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            val formattedDate = currentDate.format(formatter)
            val randomString = UUID.randomUUID().toString()
            return ("XcsApp" + File.separator + "CameraLocation"
                    + File.separator + formattedDate + File.separator + randomString + ".jpg")
        }


    /**
     * Acts only while the view exists. The view is checked again on the UI thread because it may
     * be gone by the time the Runnable runs. The listener receives true only for QR_SCAN_SUCCESS,
     * so QR_SCAN_FAIL and null (user cancel) both give false.
     */
    fun returnToCorrectPhotoPage(result: String?) {
        if (view != null) {
            hasBack = true
            this@PicTransmitFragment.result = result
            //确保在主线程中操作view
            this@PicTransmitFragment.activity?.runOnUiThread {
                if (view != null) {
                    XCSLog.d(TAG, "returnBeforeFragment返回到矫正界面")
                    dismissAllowingStateLoss()

                    callBack?.invoke(result == QrCodeScanFragment.QR_SCAN_SUCCESS)
                }
            }
        } else {
            XCSLog.d(TAG, "无法成功返回界面")
        }
    }

    /**
     * Dismissing the dialog leads here, and cancelTask then stops any upload, call or timer still
     * pending.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelTask()
    }

}
