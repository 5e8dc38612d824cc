/*
 * Shows a photo after CorrectHelper has aligned it, reports material recognition, and lets the
 * user either insert the result into a canvas or send it to a computer paired by QR code.
 * onViewCreated first observes results returned from the QR page, then wires listeners, and
 * finally starts correction, or reuses a cached successful result when its buffer file still
 * exists. Correction calls back twice: first with a preview bitmap, then with the outcome. The
 * outcome path writes bitmapForDDevice to the buffer file and then builds the UI. The UI methods
 * read shared state from CorrectHelper.currentCorrectResult and the static
 * QrCodeScanFragment.qrCodeInfo, and the latter is reset to an empty string after every send
 * result.
 */
package com.cyvizo.xcs.camera

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cyvizo.xcs.R
import com.cyvizo.xcs.camera.helper.CorrectPhotoHelper
import com.cyvizo.xcs.databinding.FragmentCorrectPhotoBinding
import com.cyvizo.xcs.events.EventNames
import com.cyvizo.xcs.events.PhotoAlignment
import com.cyvizo.xcs.events.PhotoAlignmentEnum
import com.cyvizo.xcs.events.SensorsTrack
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.ImageUtil
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.NetworkUtils
import com.cyvizo.xcs.util.extend.CustomToast
import com.cyvizo.xcs.util.extend.ToastType
import com.cyvizo.xcs.util.extend.showTopToast
import com.cyvizo.xcs.util.statusbar.StatusBarHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CorrectPhotoFragment : Fragment() {
    /**
     * Log tag passed to XCSLog in the recognition paths.
     */
    internal val TAG = "CorrectPhotoFragment"
    private val args: CorrectPhotoFragmentArgs by navArgs()
    private var callback: OnBackPressedCallback? = null
    private var loadingToast: CustomToast? = null
    /**
     * Created on first use; it fills rv with thickness choices and decorates the measure tip text.
     */
    private val correctPhotoRvHelper by lazy { CorrectPhotoHelper() }
    private var _mRootBinding: FragmentCorrectPhotoBinding? = null
    /**
     * Non-null accessor for the binding; reading it before onCreateView assigns _mRootBinding
     * throws NullPointerException.
     */
    private val mBinding get() = _mRootBinding!!
    /**
     * Created once in showFailDialog and reused for later failures; backToLastPage dismisses it if
     * it is still visible.
     */
    private var failDialogFragment: FailDialogFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToRoot false because the fragment manager attaches the returned
        // root; the button and title texts come from localized string keys.
        _mRootBinding =
            com.cyvizo.xcs.databinding.FragmentCorrectPhotoBinding.inflate(
                inflater,
                container,
                false
            )
                .apply {
                    toolbarTitle.text = LanguageUtil.getLanguageString("app_v2_2.shoot_background")

                    btnInsertCanvas.text =
                        LanguageUtil.getLanguageString("app_v2_2.insert_into_canvas")

                    btnScanQr.text = LanguageUtil.getLanguageString("app_v2_2.send_to_computer")

                    changeToComputer.text =
                        LanguageUtil.getLanguageString("app_v2_2.change_computer")
                }
        return mBinding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pushes the toolbar below the status bar, since the page is drawn full screen.
        StatusBarHelper.setStatusBarMarginTopWhenFullScreen(mBinding.toolbar)
        // 处理二维码页面返回数据
        handlerPageBackData()
        // 初始化事件监听
        initListener()
        // 处理图片校正和识别
        handlerCorrectAndRecognize()
    }


    /**
     * Kept in a field so handlerResultAfterCorrect, handlerUIResult and onDestroy can dismiss the
     * same loading toast.
     */
    private fun showRecognizeToast() {
        loadingToast = requireActivity().showTopToast(
            LanguageUtil.getLanguageString("app_v2_2.recognizing"),
            ToastType.TYPE_LOADING
        )
    }

    /**
     * 图像校准并识别图像
     * 此函数首先尝试执行图像校准，然后对校准后的图像进行识别
     */
    private fun handlerCorrectAndRecognize() {
        // 检查是否之前的校准是成功的，并且存在校准后的照片文件
        if (CorrectHelper.hasCorrectResult() && File(CorrectHelper.correctBufferFilePath()).exists()) {
            // 如果之前的校准成功且照片存在，直接使用校准结果，不进行再次校准和识别
            handlerUIResult()
        } else {
            // 执行图像校准并识别
            showRecognizeToast()
            // Work runs in lifecycleScope, so it is tied to this fragment's lifecycle. The first
            // lambda gets a preview bitmap or null; the second gets the success flag and an
            // ignored second value.
            CorrectHelper.doExecuteCorrect(
                lifecycleScope,
                args.photoPath,
                true,
                {
                    // 当没有校准结果时，直接展示原始照片
                    if (it == null) {
                        // With no bitmap, the original file is shown through Glide with all
                        // caching disabled.
                        loadImage(args.photoPath)
                    } else {
                        mBinding.photoView.setImageBitmap(it)
                    }
                },
                { res, _ ->
                    if (res) {
                        // Only the tracking event depends on res; the UI decision below reads
                        // CorrectHelper.currentCorrectResult instead.
                        SensorsTrack.instance.send(
                            EventNames.photoAlignment.value,
                            PhotoAlignment(
                                PhotoAlignmentEnum.materialIdentify.value,
                                "success"
                            )
                        )
                    } else {
                        SensorsTrack.instance.send(
                            EventNames.photoAlignment.value,
                            PhotoAlignment(
                                PhotoAlignmentEnum.materialIdentify.value,
                                "fail"
                            )
                        )
                    }
                    // Both outcomes go through the same handler, which looks at resultFlag again.
                    handlerResultAfterCorrect()
                }
            )
        }
    }

    /**
     * 在图像校正后处理结果
     * 此函数根据校正结果的成功或失败显示适当的通知或提示信息
     * 它还更新UI组件以反映校正过程的结果
     */
    private fun handlerResultAfterCorrect() {
        // When no result is stored, neither branch runs, so the loading toast stays up until
        // onDestroy.
        val currentResult = CorrectHelper.currentCorrectResult
        if (currentResult != null) {
            // On failure showCorrectPhoto renders nothing, because it checks resultFlag, and
            // showBottomLayoutByDevice is never reached, so the bottom actions stay in their
            // initial state.
            if (currentResult.resultFlag.not()) {
                // 校正失败时的处理
                showFailDialog()
                showCorrectPhoto()
                loadingToast?.dismiss()
                // Hides the entry point to the change-computer popup after a failed correction.
                mBinding.ivMore.visibility = View.GONE
                return
            }
            // 校正成功，进一步处理和显示
            ImageUtil.compressBitmapToFile(
                currentResult.bitmapForDDevice,
                File(CorrectHelper.correctBufferFilePath())
            )
            // Runs only after the compressed bitmap has been written, because the cached path in
            // handlerCorrectAndRecognize depends on that file existing.
            handlerUIResult()
        }
    }

    /**
     * 处理发送到电脑的结果
     * @param res Boolean 表示发送的结果，true为成功，false为失败
     */
    private fun handlerQRResult(res: Boolean) {
        // 检查发送是否成功
        if (res) {
            // 发送成功，显示成功提示并保存二维码信息
            requireActivity().showTopToast(
                LanguageUtil.getLanguageString("app_v2_2.sending_succeeded"),
                ToastType.TYPE_SUCCESS
            )
            // The scanned pairing is stored, so the next send goes straight to QrCodeCheckHelper
            // instead of opening the scanner. The static field is then cleared so a later result
            // cannot reuse it.
            CorrectHelper.saveLocalQrCodeInfo(QrCodeScanFragment.qrCodeInfo)
            QrCodeScanFragment.qrCodeInfo = ""
        } else {
            // 发送失败，显示错误提示
            requireActivity().showTopToast(
                LanguageUtil.getLanguageString("app_v2_2.sending_failed"),
                ToastType.TYPE_ERROR
            )
            // 尝试解析二维码信息以处理可能的错误
            try {
                // An empty or non-JSON qrCodeInfo, or one missing "sn", throws and is swallowed
                // below. When the scanned sn equals the stored SN, the stored pairing is dropped,
                // so the next send opens the scanner again.
                if (JSONObject(QrCodeScanFragment.qrCodeInfo).get("sn") as? String == CorrectHelper.getLocalSN()) {
                    // 如果二维码中的SN码与本地存储的SN码相同，清除本地二维码信息
                    CorrectHelper.clearLocalQrCodeInfo()
                }
            } catch (e: Throwable) {
                // 忽略解析错误
            }
            // Cleared on failure too, so each send attempt starts from a fresh scan string.
            QrCodeScanFragment.qrCodeInfo = ""
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The toast belongs to the activity, so it is dismissed here and does not outlive this
        // fragment.
        loadingToast?.dismiss()
    }

    /**
     * 处理页面返回的数据
     * 本函数通过获取上一个页面返回的状态数据，注册一个观察者来处理二维码扫描的结果。
     * 注意：保存状态的键必须与返回界面时添加的数据的键匹配，且使用了安全调用操作符来避免空指针异常。
     */

    private fun handlerPageBackData() {
        // 从当前页面的状态中获取数据，键必须与保存数据时使用的键相同
        Navigation.findNavController(requireView()).currentBackStackEntry?.savedStateHandle?.getLiveData<String>("qr_result")
            ?.observe(viewLifecycleOwner) { result ->
                // 处理二维码扫描结果
                result?.let {
                    // Any value other than QR_SCAN_SUCCESS counts as a failed send.
                    handlerQRResult(it == QrCodeScanFragment.QR_SCAN_SUCCESS)
                    // Resets the key to null after handling it. LiveData replays the last value
                    // when the view is recreated, and without the reset the same result would be
                    // handled again; null values are skipped by result?.let.
                    Navigation.findNavController(requireView()).currentBackStackEntry?.savedStateHandle?.set("qr_result", null)
                }
            }
    }


    /**
     * 初始化监听器
     * 该函数设置了对返回按钮、工具栏导航点击事件的监听，以及对其他UI元素的点击事件的监听。
     * 这些监听器处理用户的交互，如导航、弹出操作和二维码扫描等。
     */
    private fun initListener() {
        // 对返回按钮的处理
        if (activity != null) {
            // Created enabled. It is registered with viewLifecycleOwner, so it is removed when the
            // view is destroyed.
            callback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (isEnabled) {
                        // Disables itself first, so repeated back presses during navigation pop
                        // only once.
                        callback?.isEnabled = false
                        if (activity != null) {
                            // 在导航之前重置二维码结果
                            Navigation.findNavController(requireView())
                                .previousBackStackEntry?.savedStateHandle?.set(
                                    "qr_result",
                                    null
                                )
                            // Pops after clearing "qr_result" on the entry below, so that page
                            // does not receive a stale scan result.
                            Navigation.findNavController(requireView()).popBackStack()
                        }
                    }
                }
            }
            // 处理返回事件
            requireActivity().onBackPressedDispatcher.addCallback(
                viewLifecycleOwner,
                callback!!
            )
        }
        // 工具栏导航监听
        mBinding.toolbar.setNavigationOnClickListener {
            // The toolbar arrow uses navigateUp through backToLastPage, not the back callback, so
            // it does not clear "qr_result".
            backToLastPage()
        }

        // 发送到电脑按钮的监听
        mBinding.btnScanQr.setOnClickListener {
            // Sending needs a connection; with none, only an info toast is shown and nothing is
            // tracked.
            if (NetworkUtils.isNetworkConnected(activity).not()) {
                // 网络不可用提示
                requireActivity().showTopToast(
                    LanguageUtil.getLanguageString("app_v2_2.please_check_network"),
                    ToastType.TYPE_INFO
                )
                return@setOnClickListener
            }
            // The event records "success" as soon as the tap passes the network check, before any
            // transfer happens.
            SensorsTrack.instance.send(
                EventNames.photoAlignment.value,
                PhotoAlignment(
                    PhotoAlignmentEnum.sendToComputer.value,
                    "success"
                )
            )

            // With no stored pairing, the scanner opens with showInfo false.
            if (!CorrectHelper.hasLocalQrCodeInfo()) {
                // 如果没有本地存储的二维码信息，跳转到二维码扫描页面
                Navigation.findNavController(
                    requireActivity(), R.id.fragment_container
                ).navigate(
                    CorrectPhotoFragmentDirections.actionCorrectPhotoFragmentToQrCodeScanFragmentPage().apply {
                        setShowInfo(false)
                    }
                )
            } else {
                // 检查本地存储的二维码信息
                QrCodeCheckHelper.checkQrCodeInfo(requireActivity(),
                    CorrectHelper.getLocalQrCodeInfo() ?: "",
                    {
                        // The first checkQrCodeInfo callback opens the scanner and shows the info
                        // panel only when the device SN differs from the stored SN. The second
                        // callback starts a transfer, and the third does nothing.
                        val isShowInfo = CorrectHelper.getDeviceSNCode() !=
                                CorrectHelper.getLocalSN()
                        // 跳转到二维码扫描页面
                        Navigation.findNavController(
                            requireActivity(), R.id.fragment_container
                        ).navigate(
                            CorrectPhotoFragmentDirections.actionCorrectPhotoFragmentToQrCodeScanFragmentPage().apply {
                                setShowInfo(isShowInfo)
                            }
                        )
                    },
                    { uploadPicData ->
                        // 显示图片传输弹窗
                        val fragment = PicTransmitFragment()
                        // Not cancelable, so the transfer dialog closes only through its own
                        // result path.
                        fragment.isCancelable = false;
                        val bundle = Bundle()
                        // The upload data is passed as a Serializable under the key
                        // "uploadPicData".
                        bundle.putSerializable(
                            "uploadPicData",
                            uploadPicData
                        )
                        fragment.arguments = bundle
                        // The transfer result goes through the same handler as a result returned
                        // from the scanner page.
                        fragment.setOnResultListener {
                            handlerQRResult(it)
                        }
                        // commitAllowingStateLoss lets the dialog be added even if the callback
                        // arrives after the activity state was saved.
                        childFragmentManager.beginTransaction()
                            .add(fragment, "PicTransmitFragment")
                            .commitAllowingStateLoss()
                    },
                    {})
            }
        }

        // 插入画布按钮的监听
        mBinding.btnInsertCanvas.setOnClickListener {
            // Finishes the hosting activity rather than navigating inside the graph.
            insertIntoCanvas()
        }

        // 更多选项按钮的监听
        mBinding.ivMore.setOnClickListener {
            // The popup is a full overlay; tapping bgPop outside the menu hides it again.
            mBinding.bgPop.visibility = View.VISIBLE
        }

        // 弹出菜单项点击的监听
        mBinding.llPop.setOnClickListener {
            // Opens the scanner without setShowInfo, so the navigation argument keeps its default.
            mBinding.bgPop.visibility = View.GONE
            if (NetworkUtils.isNetworkConnected(activity)) {
                // 如果网络通畅，跳转到二维码扫描页面
                Navigation.findNavController(requireActivity(), R.id.fragment_container)
                    .navigate(CorrectPhotoFragmentDirections.actionCorrectPhotoFragmentToQrCodeScanFragmentPage())
            } else {
                // 网络不可用提示
                requireActivity().showTopToast(
                    LanguageUtil.getLanguageString("app_v2_2.please_check_network"),
                    ToastType.TYPE_INFO
                )
            }
        }

        // 弹出菜单背景点击的监听
        mBinding.bgPop.setOnClickListener { it.visibility = View.GONE }

        // 测量提示文本的绑定
        correctPhotoRvHelper.appendTextViewImage(mBinding.tvMeasureBottomTips)
    }

    /**
     * 将当前页面的内容插入到画布中，并返回结果给调用者。
     * 此函数首先发送一个事件信号到追踪系统，表明用户尝试将内容插入画布。
     * 然后，它保存校正后的尺寸和缓冲文件，并设置返回数据以通知调用者。
     * 最后，结束当前的Activity，完成内容插入到画布的操作。
     */
    private fun insertIntoCanvas() {
        // CorrectHelper saves the size and buffer file before the activity finishes. The returned
        // Intent has no extras, so the result data lives only in what those two calls stored.
        SensorsTrack.instance.send(
            EventNames.photoAlignment.value,
            PhotoAlignment(
                PhotoAlignmentEnum.canvasInsert.value,
                "success"
            )
        )
        // 保存校正后的尺寸
        CorrectHelper.saveCorrectSize()
        // 保存校正后的缓冲文件
        CorrectHelper.saveCorrectBufferFile()
        // 创建意图以返回给调用者
        val intent = Intent()
        // 设置结果为OK，通知调用者操作已完成
        activity?.setResult(Activity.RESULT_OK, intent)

        // 结束当前Activity，返回给调用者
        activity?.finish()
    }


    /**
     * 回到上一个页面
     */
    private fun backToLastPage() {
        // Dismisses only a showing dialog; a dialog that was never shown or already closed is left
        // alone.
        failDialogFragment?.let {
            if (it.isVisible) {
                failDialogFragment?.dismiss()
            }
        }
        // navigateUp is called on the activity's fragment_container controller.
        Navigation.findNavController(
            requireActivity(),
            R.id.fragment_container
        ).navigateUp()
    }

    /**
     * Posted to the view so the dialog is shown after the current pass; if the view is already
     * gone, view is null and nothing is shown.
     */
    private fun showFailDialog() {
        view?.post {
            if (failDialogFragment == null) {
                failDialogFragment = FailDialogFragment()
            }
            // A null tag is used, and the same instance is shown again on each call.
            failDialogFragment?.show(childFragmentManager, null)
        }
    }

    /**
     * Used when no material recognition is needed, so the list and tip text are not left empty on
     * screen.
     */
    private fun hideMaterialUI() {
        mBinding.rv.visibility = View.GONE
        mBinding.tvTipsInfo.visibility = View.GONE
    }

    /**
     * 在识别完成后显示文本和图像
     * 该函数通过修改UI元素的可见性来展示识别后的内容
     * 具体包括显示一个表示识别结果的容器视图
     */
    internal fun showAfterRecognizeView() {
        // Every successful UI path ends here. It only reveals the container and never hides it.
        mBinding.idExceptPhoto.visibility = View.VISIBLE
    }


    /**
     * Reveals the result container, replaces the tip with "not recognized", and hides the
     * thickness list. It is used both when recognition fails and when the lookup returns no
     * materials.
     */
    internal fun showMaterialRecognizeFail() {
        XCSLog.e(TAG, "材料识别失败")
        // 调用方法以显示非预期的照片视图
        showAfterRecognizeView()
        mBinding.tvTipsInfo.text = LanguageUtil.getLanguageString("app_v2_2.material_not_recognized")
        // 隐藏列表视图，因为识别失败不需要显示列表
        mBinding.rv.visibility = View.GONE
    }

    /**
     * 处理用户界面结果
     */
    private fun handlerUIResult() {
        // 在UI线程内执行操作
        view?.post {
            // Runs inside view.post. For the DDevice case, material recognition and the measure
            // tip are skipped; showBottomLayoutByDevice later hides those views.
            if (CorrectHelper.isSuitableDDevice()) {
                showAfterRecognizeView()
            } else {
                mBinding.tvMeasureBottomTips.visibility =
                    if (CorrectHelper.isNeedAutoMeasurement()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                // 检查是否需要识别材料
                if (CorrectHelper.checkNeedRecognizeMaterial().not()) {
                    // 不需要识别材料，直接显示页面，不需要显示识别结果
                    showAfterRecognizeView()
                    // 隐藏材料识别相关的UI元素
                    hideMaterialUI()
                } else {
                    // 处理材料识别结果
                    CorrectHelper.currentCorrectResult?.let { result ->
                        if (result.isRecognizeMaterialSuccess) {
                            // Logged with XCSLog.e even though this is the success path.
                            XCSLog.e(TAG, "材料识别成功")
                            // The lookup runs in a coroutine, so the photo, measure UI and toast
                            // dismissal at the end of this block happen before the material text
                            // is filled in.
                            lifecycleScope.launch {
                                // 根据识别结果显示材料信息
                                val materialData = if (result.isRecognizeSuccessBefore) {
                                    // Reuses the list cached in materialFilterData when
                                    // isRecognizeSuccessBefore is set, so no second lookup is
                                    // done.
                                    result.materialFilterData
                                } else {
                                    // filterMaterialByName runs on the IO dispatcher; the result
                                    // is stored on the result object before it is returned.
                                    withContext(Dispatchers.IO) {
                                        val data =
                                            CorrectHelper.filterMaterialByName(result.resultDataForOther?.materialname)
                                        result.materialFilterData = data
                                        data
                                    }
                                }

                                XCSLog.e(TAG, "材料识别成功，匹配到的材料信息为：$materialData")
                                showAfterRecognizeView()

                                // Only a non-null, empty list counts as "not matched". A null
                                // materialData skips this branch and reaches the list branch below
                                // with no items.
                                if (materialData?.second?.isEmpty() == true) {
                                    XCSLog.e(TAG, "材料识别成功，但是本地没有匹配到")
                                    // 根据识别结果是否为空，显示不同的UI信息
                                    showMaterialRecognizeFail()
                                } else {
                                    // Example: one match with thickness 3 gives the thickness text
                                    // using materialData.first and 3, and selects index 0. Two or
                                    // more matches build the selectable list instead.
                                    if ((materialData?.second?.size ?: 0) == 1) {
                                        // 只有一个材料规格，直接显示该材料信息
                                        mBinding.rv.visibility = View.GONE
                                        mBinding.tvTipsInfo.text = String.format(
                                            LanguageUtil.getLanguageString(
                                                "app_v2_2.material_recognized_thickness",
                                                listOf("%s", "%s")
                                            ),
                                            materialData?.first,
                                            materialData?.second?.first()?.thickness
                                        )
                                        // Selection is written back to the shared result object,
                                        // because later pages read it from CorrectHelper.
                                        result.currentSelectIndex = 0
                                        // An id of -1 marks that there was no first element to
                                        // take an id from.
                                        result.currentSelectMaterialId =
                                            materialData?.second?.first()?.id ?: -1
                                    } else {
                                        // 多个材料规格，提供列表供选择
                                        mBinding.tvTipsInfo.text = String.format(
                                            LanguageUtil.getLanguageString(
                                                "app_v2_2.material_recognized_select",
                                                listOf("%s")
                                            ),
                                            materialData?.first
                                        )
                                        // Example: thicknesses 2 and 5 give the items "2mm" and
                                        // "5mm". The item whose index equals currentSelectIndex
                                        // starts checked.
                                        val list = mutableListOf<CorrectPhotoHelper.ItemData>()
                                        materialData?.second?.forEachIndexed { index, it ->
                                            list.add(
                                                CorrectPhotoHelper.ItemData(
                                                    index == result.currentSelectIndex,
                                                    "${it.thickness}mm"
                                                )
                                            )
                                        }
                                        // Tapping an item updates both the selected index and the
                                        // matching material id on the shared result.
                                        correctPhotoRvHelper.bindData(
                                            mBinding.rv,
                                            list
                                        ) { index ->
                                            result.currentSelectIndex = index
                                            materialData?.second?.get(index)?.let {
                                                result.currentSelectMaterialId =
                                                    it.id
                                            }
                                        }
                                    }
                                }
                            }

                        } else {
                            showMaterialRecognizeFail()
                        }
                    }
                }
            }
            // Runs after either branch, so the photo is shown and the toast is dismissed even
            // while the coroutine above is still looking up materials.
            showCorrectPhoto()
            // Runs after the measure tip visibility was set above; it can only hide the tip, never
            // show it.
            handlerMeasureUI()
            loadingToast?.dismiss()
        }
    }

    /**
     * Hides the measure tip for the DDevice case or when auto measurement is not needed; otherwise
     * it leaves the visibility set in handlerUIResult unchanged.
     */
    private fun handlerMeasureUI() {
        if (CorrectHelper.isSuitableDDevice() || CorrectHelper.isNeedAutoMeasurement().not()) {
            mBinding.tvMeasureBottomTips.visibility = View.GONE
        }
    }

    /**
     * Both the memory and disk caches are skipped, so a file rewritten at the same path, such as
     * the correction buffer, is always decoded again.
     */
    private fun loadImage(path: String) {
        Glide.with(this)
            .load(path)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(mBinding.photoView)
    }


    /**
     * Shows llCorrectType2 in both cases. Only the non-DDevice branch shows the more button and
     * popup; the DDevice branch hides every send, recognition and measure view.
     */
    private fun showBottomLayoutByDevice() {
        mBinding.llCorrectType2.visibility = View.VISIBLE
        if (!CorrectHelper.isSuitableDDevice()) {
            mBinding.ivMore.visibility = View.VISIBLE
            mBinding.llPop.visibility = View.VISIBLE
        } else { // DDevice设备
            mBinding.ivMore.visibility = View.GONE
            mBinding.rv.visibility = View.GONE
            mBinding.tvTipsInfo.visibility = View.GONE
            mBinding.btnScanQr.visibility = View.GONE
            mBinding.tvMeasureBottomTips.visibility = View.GONE
            mBinding.llPop.visibility = View.GONE
        }
    }

    /**
     * Posted to photoView. It acts only on a successful result, shows bitmapForDDevice when
     * present and the buffer file otherwise, and then sets up the bottom layout.
     */
    private fun showCorrectPhoto() {
        mBinding.photoView.post {
            CorrectHelper.currentCorrectResult?.let {
                if (it.resultFlag) {
                    if (it.bitmapForDDevice == null) {
                        // A null bitmapForDDevice falls back to the file that
                        // handlerResultAfterCorrect or an earlier run wrote to
                        // correctBufferFilePath.
                        loadImage(CorrectHelper.correctBufferFilePath())
                    } else {
                        mBinding.photoView.setImageBitmap(it.bitmapForDDevice)
                    }
                    showBottomLayoutByDevice()
                }
            }
        }
    }
}
