/*
 * Runs a camera screen that scans QR codes and sends the outcome back to the previous navigation
 * destination. On resume it asks for permissions, obtains a CameraX provider, picks a lens and
 * binds a preview plus an ImageAnalysis use case. That use case's BarCodeAnalyzer turns each frame
 * into NV21 bytes and tries ZXing decoding upright, rotated and inverted. A decoded text that is
 * not QR_SCAN_FAIL sets the volatile hasResult gate and is handled on the main thread: it is
 * Base64-decoded and checked by QrCodeCheckHelper, which leads either to an error dialog or to a
 * PicTransmitFragment. Outcomes are reported by writing "qr_result" into the previous back stack
 * entry's savedStateHandle and popping, and hasResult must be reset before another code is
 * accepted.
 */
package com.cyvizo.xcs.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.await
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.cyvizo.xcs.camera.config.AspectRatioCameraConfig
import com.cyvizo.xcs.camera.config.QRImageUtils
import com.cyvizo.xcs.camera.config.QrCameraConfig
import com.cyvizo.xcs.camera.config.ResolutionCameraConfig
import com.cyvizo.xcs.databinding.FragmentQrCodeScanBinding
import com.cyvizo.xcs.dialog.CodeErrorDialog
import com.cyvizo.xcs.dialog.ScanTipDialog
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.DecodeFormatManager
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.ScanQRHttpRequestUtil
import com.cyvizo.xcs.util.extend.ToastType
import com.cyvizo.xcs.util.extend.showTopToast
import com.cyvizo.xcs.util.statusbar.StatusBarHelper
import java.util.Hashtable
import java.util.Queue
import java.util.Vector
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch

class QrCodeScanFragment : Fragment() {
    /**
     * QR_SCAN_SUCCESS and QR_SCAN_FAIL are both values that popBack can write as "qr_result".
     * QR_SCAN_FAIL is also the marker the analyzer sends for a frame without a decoded code, and
     * the OnBack callback ignores it.
     */
    companion object {
        // 二维码扫描成功返回
        const val QR_SCAN_SUCCESS = "QR_SCAN_SUCCESS"

        const val QR_SCAN_FAIL = "QR_SCAN_FAIL"

        const val CAN_TOAST_TIME = 3000
        /**
         * Reference ratios that aspectRatio compares against: 4/3 is about 1.333 and 16/9 is about
         * 1.778.
         */
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
        private const val TAG = "QrCodeScanFragment"
        /**
         * Declared on the companion, so it is a single value shared by every instance of this
         * fragment.
         */
        var qrCodeInfo = ""
    }

    /**
     * Assigned in onCreateView and set to null in onDestroyView. While it is null, the !! in
     * mBinding throws NullPointerException, for example if a late camera callback reads the view.
     */
    private var _qrCodeScanFragmentBinding: FragmentQrCodeScanBinding? = null

    // This property is only valid between onCreateView and onDestroyView.
    private val mBinding get() = _qrCodeScanFragmentBinding!!

    /**
     * showInfo is read in onViewCreated to decide whether to show the connected-to-internet toast.
     */
    private val args: QrCodeScanFragmentArgs by navArgs()


    /** Blocking camera operations are performed using this executor */
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var broadcastManager: LocalBroadcastManager

    /**
     * Stays -1 until the posted callback in onViewCreated stores the view finder's real display
     * id. Until then onDisplayChanged matches no display.
     */
    private var displayId: Int = -1
    /**
     * Overwritten by setUpCamera, which prefers the back lens and falls back to the front one.
     */
    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK
    private var imageAnalyzer: ImageAnalysis? = null
    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null

    /**
     * Stored by setUpCamera so that onPause and onDestroyView can unbind it. bindCameraUseCases
     * binds through a local provider taken from its own getInstance future.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var codeErrorDialog: CodeErrorDialog? = null
    private var scanTipDialog: ScanTipDialog? = null

    @Volatile
    internal var hasResult = false

    private var lastToastTime = 0L
    /**
     * Kept in a field so handleOnBackPressed can disable its own callback before navigating, which
     * stops a repeated press from being handled by it again.
     */
    private var callback: OnBackPressedCallback? = null



    /** Used to listen for display changes */
    private val displayManager by lazy {
        requireContext().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }
    /**
     * Holds a transmit outcome set by PicTransmitFragment's listener. onResume pops back with it
     * if it is non-empty and then empties it.
     */
    private var popBackResult:String = ""
    /**
     * Only inflates and sets localized toolbar and hint texts; listeners and the camera are set up
     * later in onViewCreated and onResume.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _qrCodeScanFragmentBinding = FragmentQrCodeScanBinding.inflate(inflater, container, false)
            .apply {
                toolbarTitle.text = LanguageUtil.getLanguageString("app_v2_2.scan_to_send")
                tvQrScanTips.text = LanguageUtil.getLanguageString("app_v2_2.background_pc_xcs")
            }

        return mBinding.root
    }

    /**
     * Runs on every resume because onPause unbinds all use cases. setUpCamera suspends at await,
     * and the binding itself happens in a listener posted to the main executor, so the
     * popBackResult check below runs before the camera is bound.
     */
    override fun onResume() {
        super.onResume()
        initPermission()


        lifecycleScope.launch {
            setUpCamera()
        }

        //有传输结果时返回上一界面
        if (!TextUtils.isEmpty(popBackResult)){
            // Delivers the stored outcome, then clears the field so a later resume does not send
            // it again.
            popBack()
            popBackResult = ""
        }
    }


    /**
     * 初始化CameraX，并准备绑定相机用例
     */
    private suspend fun setUpCamera() {
        // Suspends until the process-wide provider is ready. hasBackCamera and hasFrontCamera read
        // this field, so it must be assigned before the lens choice below.
        cameraProvider = ProcessCameraProvider.getInstance(requireContext()).await()


        // Select lensFacing depending on the available camera lens facing.
        lensFacing = when {
            hasBackCamera() -> CameraSelector.LENS_FACING_BACK
            hasFrontCamera() -> CameraSelector.LENS_FACING_FRONT
            else -> throw IllegalStateException("Back and front camera are unavailable")
        }

        // 开启相机预览以及相关配置
        bindCameraUseCases()
    }

    /**
     * Requests both permissions with request code 1, but only when both checks fail; holding
     * either permission skips the request.
     */
    private fun initPermission() {
        //如果没有权限,去申请权限
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                1
            )
        }
    }

    /**
     * Creates the single-thread analysis executor and registers the display listener.
     * onDestroyView shuts down and unregisters both, so the two methods must stay paired.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        StatusBarHelper.setStatusBarMarginTopWhenFullScreen(mBinding.toolbar)
        initView()
        lastToastTime = System.currentTimeMillis();
        cameraExecutor = Executors.newSingleThreadExecutor()
        broadcastManager = LocalBroadcastManager.getInstance(view.context)

        displayManager.registerDisplayListener(displayListener, null)
        // display is null until the view is attached, so the id is read in a posted callback.
        mBinding.viewFinder.post {
            displayId = mBinding.viewFinder.display.displayId
        }

        mBinding.lottieAnimationView.setAnimation("qrcode_lottie.json");
        mBinding.lottieAnimationView.playAnimation()
        if (args.showInfo) {
            requireActivity().showTopToast(
                content = LanguageUtil.getLanguageString("app_v2_2.connected_internet_xcs"),
                type = ToastType.TYPE_INFO
            )
        }
    }

    private fun initView() {
        mBinding.ivScanHint.setOnClickListener {
            // The tip dialog is created once and reused, and the isVisible check keeps a second
            // tap from showing it twice.
            if (scanTipDialog == null) {
                scanTipDialog = ScanTipDialog()
            }
            if (scanTipDialog?.isVisible == false) {
                scanTipDialog?.show(childFragmentManager, "cancleTransMission")
            }
        }
        // Toolbar back reports a null "qr_result" to the previous entry before popping, the same
        // as the system back callback below.
        mBinding.ivBack.setOnClickListener {
            if (activity != null) {
                Navigation.findNavController(it).previousBackStackEntry?.savedStateHandle?.set(
                    "qr_result", null
                )
                Navigation.findNavController(it).popBackStack()
            }
        }
        if (activity != null) {
            callback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (isEnabled) {
                        callback?.isEnabled = false
                        if (activity != null) {
                            Navigation.findNavController(requireView()).previousBackStackEntry?.savedStateHandle?.set(
                                "qr_result", null
                            )
                            Navigation.findNavController(requireView()).popBackStack()
                        }
                    }
                }
            }
            // Bound to viewLifecycleOwner, so the dispatcher drops the callback when the view is
            // destroyed.
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback!!)
        }
    }


    /**
     * The binding is released first and camera resources after it. Unbinding and clearing the
     * analyzer come before the executor shutdown, so CameraX stops handing frames to the executor
     * before it is terminated.
     */
    override fun onDestroyView() {
        XCSLog.d(TAG, "-------onDestroyView----")
        mBinding.lottieAnimationView.cancelAnimation()
        _qrCodeScanFragmentBinding = null
        // 关闭相机
        cameraProvider?.unbindAll()
        // 释放camera analyze占用的资源
        imageAnalyzer?.clearAnalyzer()
        // 关闭相机执行线程池
        cameraExecutor.shutdown()
        displayManager.unregisterDisplayListener(displayListener)

        super.onDestroyView()
    }

    /** Declare and bind preview and analysis use cases */
    private fun bindCameraUseCases() {

        // Screen metrics, used here only to log the preview aspect ratio
        val metrics = DisplayMetrics().also { mBinding.viewFinder.display.getRealMetrics(it) }
        // Example: a 1080x2400 screen gives halves of 540x1200 and a ratio of about 2.22. That is
        // 0.44 from 16:9 and 0.89 from 4:3, so RATIO_16_9 is logged.
        XCSLog.d(TAG, "Preview aspect ratio: ${aspectRatio(metrics.widthPixels / 2, metrics.heightPixels / 2)}")

        val context = requireContext()
        // The selector and the preview are both built from the same config, so lens and resolution
        // settings stay consistent between them.
        val cameraConfig =
            createDefaultCameraConfig(context, lensFacing)
        val cameraSelector = cameraConfig.options(CameraSelector.Builder())
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        val preview = cameraConfig.options(Preview.Builder())


        cameraProviderFuture.addListener({
            // CameraProvider
            val cameraProvider = cameraProviderFuture.get()
            // YUV_420_888 is the layout that QRImageUtils.yuv_420_888toNv21 converts.
            // KEEP_ONLY_LATEST drops older frames while the analyzer is still busy with one.
            val imageAnalysis = cameraConfig.options(
                ImageAnalysis.Builder()
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            )
            imageAnalysis.setAnalyzer(
                cameraExecutor,
                BarCodeAnalyzer(object : OnBack {
                    // Called on cameraExecutor after every analyzed frame. QR_SCAN_FAIL is
                    // filtered out, and hasResult admits the first code until something resets it.
                    override fun back(code: String) {
                        if (activity == null) return
                        if (!hasResult && code != QR_SCAN_FAIL) {
                            hasResult = true
                            XCSLog.d(TAG, "----获得结果 $code")
                            // Dialogs and navigation belong on the main thread.
                            activity?.runOnUiThread { handleResult(code) }
                        }
                    }
                })
            )
            // Stored so that onDestroyView and the display listener can reach the analysis use
            // case.
            imageAnalyzer = imageAnalysis

            // Must unbind the use-cases before rebinding them
            cameraProvider.unbindAll()

            // bindToLifecycle ties the use cases to this fragment's lifecycle. A binding failure
            // is only logged, and no preview surface is attached.
            try {
                camera = cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, imageAnalyzer)
                preview.setSurfaceProvider(mBinding.viewFinder.surfaceProvider)

            } catch (exc: Exception) {
                XCSLog.e(TAG, "Use case binding failed", exc)
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    /**
     * A short screen edge above 720 selects a resolution config: 1080 when the edge is above 1080,
     * otherwise 720. For example, 1080x2400 has a short edge of 1080, which is not above 1080, so
     * 720 is used. Screens with a short edge of 720 or less get an aspect-ratio config. Both
     * subclasses add the lens requirement before delegating, and a negative lensFacing leaves the
     * lens unconstrained.
     */
    private fun createDefaultCameraConfig(context: Context,lensFacing: Int): QrCameraConfig {
        val displayMetrics = context.resources.displayMetrics
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        val screenShortEdge = min(width, height)
        return if (screenShortEdge > 720) {
            val resolution = when {
                screenShortEdge > 1080 -> 1080
                else -> 720
            }
            object : ResolutionCameraConfig(context, resolution) {
                override fun options(builder: CameraSelector.Builder): CameraSelector {
                    if (lensFacing >= 0) {
                        builder.requireLensFacing(lensFacing)
                    }
                    return super.options(builder)
                }
            }
        } else {
            object : AspectRatioCameraConfig(context) {
                override fun options(builder: CameraSelector.Builder): CameraSelector {
                    if (lensFacing >= 0) {
                        builder.requireLensFacing(lensFacing)
                    }
                    return super.options(builder)
                }
            }
        }
    }

    // check if the device's aspect ratio is 4:3 or 16:9
    private fun aspectRatio(width: Int, height: Int): Int {
        // Dividing the long side by the short side makes the result independent of orientation.
        // The <= sends a tie to 4:3.
        val previewRatio = max(width, height).toDouble() / min(width, height)
        if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }


    /**
     * Writes the given result and pops on the UI thread. It does nothing when the activity or the
     * view is already gone.
     */
    private fun returnBeforeFragment(result: String){
        if (activity != null){
            activity?.runOnUiThread {
                if (view != null){
                    XCSLog.d(TAG, "returnBeforeFragment返回到上一界面")
                    Navigation.findNavController(requireView()).previousBackStackEntry?.savedStateHandle?.set(
                        "qr_result", result
                    )
                    Navigation.findNavController(requireView()).popBackStack()
                }
            }
        }
    }


    /**
     * Runs on the main thread. A null from decodeFromBase64 opens the error dialog, and hasResult
     * then stays true until that dialog's close button resets it.
     */
    internal fun handleResult(code: String) {
        XCSLog.d(TAG, "转换的result：$code")
        val urlInfo = ScanQRHttpRequestUtil.decodeFromBase64(code)
        XCSLog.d(TAG, "解码后的结果是$urlInfo")
        val activity = activity
        // Without an activity nothing can be shown, so the gate is reopened for the next frame.
        if (activity == null) {
            hasResult = false
            return
        }
        if (urlInfo != null) {
            // checkQrCodeInfo reports back through onQrCodeErr, jumpToTransmitFragment or
            // onHasResultFalse. The last of these reopens scanning.
            QrCodeCheckHelper.checkQrCodeInfo(requireActivity(), urlInfo,onQrCodeErr = {
                showCodeErrorDialog()
            }, jumpToTransmitFragment = {
                val picTransmitFragment = PicTransmitFragment().apply {
                    isCancelable = false
                    // The upload data arrives as the callback's parameter and reaches
                    // PicTransmitFragment as the serializable "uploadPicData" argument.
                    val bundle = Bundle()
                    bundle.putSerializable("uploadPicData", it)
                    arguments = bundle

                    // The outcome is stored in popBackResult before popBack, because popBack
                    // writes that field as "qr_result".
                    setOnResultListener { success ->
                        popBackResult =if (success) QrCodeScanFragment.QR_SCAN_SUCCESS else QrCodeScanFragment.QR_SCAN_FAIL
                        popBack()
                    }
                }
                childFragmentManager.beginTransaction()
                    .add(picTransmitFragment, "PicTransmitFragment")
                    .commitAllowingStateLoss()
            }, onHasResultFalse = {
                hasResult = false
            })
        } else {
            showCodeErrorDialog()
        }

    }


    /**
     * Releases the camera while the fragment is paused; onResume binds it again through
     * setUpCamera.
     */
    override fun onPause() {
        super.onPause()
        //解绑相机
        cameraProvider?.unbindAll()
    }


    /**
     * Uses requireView, so it throws if it is called after the view is destroyed.
     */
    private fun popBack(){
        Navigation.findNavController(requireView()).previousBackStackEntry?.savedStateHandle?.set(
            "qr_result", popBackResult
        )
        Navigation.findNavController(requireView()).popBackStack()
    }

    /** Returns true if the device has an available back camera. False otherwise */
    private fun hasBackCamera(): Boolean {
        // Returns false while cameraProvider is still null, which is why setUpCamera assigns the
        // provider first.
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    }

    /** Returns true if the device has an available front camera. False otherwise */
    private fun hasFrontCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
    }

    /**
     * Updates the target rotation of the use cases when the display rotates.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit

        override fun onDisplayRemoved(displayId: Int) = Unit

        // view?.let ignores events that arrive after the view is gone. Only the display hosting
        // the view finder updates the target rotation.
        override fun onDisplayChanged(displayId: Int) = view?.let { view ->
            if (displayId == this@QrCodeScanFragment.displayId) {
                XCSLog.d(TAG, "Rotation changed: ${view.display.rotation}")
                imageCapture?.targetRotation = view.display.rotation
                imageAnalyzer?.targetRotation = view.display.rotation
            }
        } ?: Unit
    }


    // 展示二维码无效等解析失败dialog
    private fun showCodeErrorDialog() {
        // The dialog and its callback are created once and reused for later errors.
        val errorDialog = codeErrorDialog
        if (errorDialog == null) {
            codeErrorDialog = CodeErrorDialog(object : CodeErrorDialog.CodeErrorBtnCallback {
                override fun onBtnClick() {
                    // The main button finishes the whole activity with RESULT_CANCELED rather than
                    // only popping this fragment.
                    activity?.setResult(Activity.RESULT_CANCELED)
                    activity?.finish()
                }

                override fun onCloseClick() {
                    // Closing the dialog reopens the gate, so the next decoded frame is handled
                    // again.
                    hasResult = false
                }

            })
        }
        // Any open tip dialog is dismissed so the two dialogs are not stacked.
        scanTipDialog?.dismiss()
        codeErrorDialog?.show(childFragmentManager, "codeErrorDialog")
    }

    /**
     * Image analyzer that converts each frame to NV21 and tries to decode a QR code from it,
     * reporting the result through [OnBack].
     */
    private class BarCodeAnalyzer(val onBack: OnBack) : ImageAnalysis.Analyzer {

        //Todo  设定一个缓存数量 或者删除旧的未解析帧
        //线程安全的队列，用来保存原始数据
        val queue: Queue<ByteArray> = ConcurrentLinkedQueue<ByteArray>()
        /**
         * Becomes true once an NV21 buffer has been allocated. A success sets it back to false and
         * keeps its buffer, so the next frame allocates a fresh one. Failures put the same buffer
         * back, so one buffer normally circulates.
         */
        val joinQueue = AtomicBoolean(false)

        /**
         * mReader is declared after hints, and Kotlin runs property initializers in declaration
         * order, so hints already exists when initReader fills it.
         */
        val hints: Hashtable<DecodeHintType, Any> = Hashtable()
        val mReader: MultiFormatReader = initReader()

        /**
         * 解码识别
         *
         * @param source
         * @return
         */
        fun decodeInternal(source: LuminanceSource): Result? {
            // Tries HybridBinarizer first and GlobalHistogramBinarizer second. Decode exceptions,
            // including no code being found, are swallowed, so null means neither binarizer found
            // a code.
            var result: Result? = null
            //二进制位图 并且识别
            try {
                val bitmap = BinaryBitmap(HybridBinarizer(source))
                result = mReader.decodeWithState(bitmap)
            } catch (re: Exception) {
                // continue
            }
            //原始色彩位图并识别
            if (result == null) {
                try {
                    val bitmap = BinaryBitmap(GlobalHistogramBinarizer(source))
                    result = mReader.decodeWithState(bitmap)
                } catch (re: Exception) {
                    // continue
                }
            }
            return result
        }

        fun initReader(): MultiFormatReader {
            // Limits decoding to DecodeFormatManager.QR_CODE_FORMATS, asks ZXing to try harder at
            // the cost of speed, and reads text as UTF-8.
            val multiFormatReader = MultiFormatReader()
            val decodeFormats = Vector<BarcodeFormat>()
            decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS)
            hints[DecodeHintType.POSSIBLE_FORMATS] = decodeFormats
            hints[DecodeHintType.TRY_HARDER] = true
            hints[DecodeHintType.CHARACTER_SET] = "UTF-8"

            multiFormatReader.setHints(hints)
            return multiFormatReader
        }

        /**
         * 发现条形码进行解析
         *
         * @param data  数据
         * @param left  左边距
         * @param top   上边距
         * @param width 应用扫描框的大小
         * @param height
         * @return
         */
        fun analyze(
            data: ByteArray,
            dataWidth: Int,
            dataHeight: Int,
            left: Int,
            top: Int,
            width: Int,
            height: Int,
        ): Result? {
            // Makes up to three attempts in turn: the crop as given, the luminance plane turned
            // 90° clockwise, and the original source inverted.
            var result: Result? = null
            try {
                //构造识别码所需源数据
                val start = System.currentTimeMillis()
                val source = PlanarYUVLuminanceSource(
                    data,  //待解析图片二进制数据
                    dataWidth,  //原始图片宽度
                    dataHeight,  //原始图片高度
                    left,  //需要解析的部分左点位置，相对原始
                    top,  //y
                    width,
                    height,
                    false
                )
                result = decodeInternal(source)
                //这里判断如果result是空，尝试旋转源数据
                if (result == null) {
                    val rotatedData = ByteArray(data.size)
                    for (y in 0 until dataHeight) {
                        // Pixel (x, y) moves to row x, column dataHeight-1-y of an image
                        // dataHeight wide, which is a clockwise turn. For example, with dataWidth
                        // 4 and dataHeight 2, (0,0) lands at index 1 and (3,1) at index 6. Only
                        // the first dataWidth*dataHeight bytes are turned.
                        for (x in 0 until dataWidth) rotatedData[x * dataHeight + dataHeight - y - 1] =
                            data[x + y * dataWidth]
                    }

                    // After the turn, the width and height swap, and so do the crop origin and the
                    // crop size.
                    result =
                        decodeInternal(PlanarYUVLuminanceSource(rotatedData, dataHeight, dataWidth,
                            top, left,//这里也做了交换
                            height, width, false))

                    //上面代码是通过角度变换原始图，最简单的做法
                    if (result == null) {
                        //invert：反转
                        result = decodeInternal(source.invert())
                    }
                }
                if (result != null) {
                    val time = (System.currentTimeMillis() - start)
                    XCSLog.d(TAG, "Found barcode in $time ms")
                }
            } catch (ex: Exception) {
                // continue
            } finally {
                // Clears the reader's state after every frame, whether decoding succeeded or
                // failed.
                mReader.reset()
            }
            return result
        }

        override fun analyze(image: ImageProxy) {
            if (!joinQueue.get()) {
                // The size is width*height plus two quarter planes, which is the NV21 size. For
                // 640x480 that is 307200 + 76800*2 = 460800 bytes.
                queue.add(ByteArray((image.width * image.height) + (image.width * image.height) / 4 * 2))
                joinQueue.set(true)
            }
            // Without a free buffer the frame is closed and skipped; an ImageProxy must be closed
            // before CameraX delivers more frames.
            if (queue.isEmpty()) {
                XCSLog.d(TAG, "-----analyze queue.isEmpty()-----")
                image.close()
                return
            }
            val yuvBytes = queue.poll() ?: return
            try {
                val rotationDegrees = image.imageInfo.rotationDegrees
                val width = image.width
                val height = image.height

                //转化成yuv格式
                QRImageUtils.yuv_420_888toNv21(image,yuvBytes)
                // At 90 or 270 degrees the luminance plane is turned clockwise, by the same index
                // formula as in the other analyze, and the decoder gets the swapped size. Other
                // rotations are decoded as they are.
                val result = if (rotationDegrees == 90 || rotationDegrees == 270) {
                    val rotatedData = ByteArray(yuvBytes.size)
                    for (y in 0 until height) {
                        for (x in 0 until width) rotatedData[x * height + height - y - 1] =
                            yuvBytes[x + y * width]
                    }

                    analyze(rotatedData, height, width, 0, 0, height, width)
                } else {
                    analyze(yuvBytes, width, height, 0, 0, width, height)
                }

                // A success keeps the buffer out of the queue, and reporting QR_SCAN_FAIL on a
                // miss lets OnBack ignore the frame.
                if (result != null) {
                    joinQueue.set(false)
                    onBack.back(result.text)
                } else {
                    queue.add(yuvBytes)
                    onBack.back(QR_SCAN_FAIL)
                }
            } catch (e: Exception) {
                XCSLog.d(TAG, "-----analyze exception-----${e.message}")
                queue.add(yuvBytes)
                onBack.back(QR_SCAN_FAIL)
            }
            // Closing releases the frame so CameraX can deliver the next one.
            image.close()
        }
    }

    /**
     * Callback for analysis results
     */
    interface OnBack {
        fun back(code: String)
    }

}
