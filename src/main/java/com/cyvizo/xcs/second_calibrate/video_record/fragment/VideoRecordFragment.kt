/*
 * Records a short calibration video with CameraX and hands the finished file to a viewer screen.
 * On each resume the fragment checks permissions, empties its output directory and binds a
 * 16:9-preferred preview plus a VideoCapture use case to the view lifecycle. A long press on the
 * record button first runs a centre autofocus in toFixAF, then starts a recording. The button's
 * finish callback stops that recording. Recorder events arrive on the main executor through
 * captureListener, which caches the last lifecycle event in recordingState. On a Finalize
 * following a button-requested stop, captureListener navigates to the viewer with the output URI.
 */
package com.cyvizo.xcs.second_calibrate.video_record.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.concurrent.futures.await
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.cyvizo.xcs.databinding.FragmentVideoRecordBinding
import com.cyvizo.xcs.fragment.PermissionsFragment
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.FileHelper
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.statusbar.StatusBarHelper
import com.cyvizo.xcs.view.CircleProgressButtonView
import com.cyvizo.xlink.core.util.FileUtil
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class VideoRecordFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; the non-null accessor below throws if it
     * is read outside that window.
     */
    private var _fragmentCameraBinding: FragmentVideoRecordBinding? = null

    private val fragmentCameraBinding get() = _fragmentCameraBinding!!

    private var cameraProvider: ProcessCameraProvider? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var camera: Camera? = null
    /**
     * Last non-Status event from the recorder, or null once a new long press begins; it gates both
     * starting and stopping a recording.
     */
    private var recordingState: VideoRecordEvent? = null
    private var outputDirectory: File? = null
    /**
     * When true, startRecording asks the recorder to include audio.
     */
    private var audioEnabled = false
    private var cameraExecutor: ExecutorService? = null
    private var cameraManager: CameraManager? = null

    /**
     * Lazy because requireContext only works once the fragment is attached; it is the executor for
     * recording events and focus callbacks.
     */
    private val mainThreadExecutor by lazy { ContextCompat.getMainExecutor(requireContext()) }

    private var activeRecording: Recording? = null
    /**
     * Set only by the button's finish callback just before it calls stop(). It is cleared on every
     * resume, and showVideo navigates only while it is true.
     */
    private var isRecordFinish = false
    /**
     * Chooses between the default back and front camera each time bindCameraUseCases runs.
     */
    private var isBack = true


    companion object {
        val TAG = VideoRecordFragment::class.java.simpleName

        /**
         * Kept in the companion object, so the value is shared by every instance; the zoom
         * observer in toFixAF updates it.
         */
        var currentZoomRatio = 1f
    }

    enum class UiState {
        IDLE,
        RECORDING,
        FINALIZED,
    }

    /**
     * Status events are frequent progress reports, so skipping them keeps recordingState at the
     * last Start or Finalize that the button logic checks.
     */
    private val captureListener = Consumer<VideoRecordEvent> { event ->
        // cache the recording state
        if (event !is VideoRecordEvent.Status) {
            recordingState = event
        }

        updateUI(event)

        if (event is VideoRecordEvent.Finalize) {
            showVideo(event)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentVideoRecordBinding.inflate(inflater, container, false)
        binding.scanBoxView.run {
            setBarCodeTipText(LanguageUtil.getLanguageString("app_v2_2.photo_parallel_baseplate"))
            setQRCodeTipText(LanguageUtil.getLanguageString("app_v2_2.photo_parallel_baseplate"))
        }
        binding.tvTips.text = LanguageUtil.getLanguageString("app_v2_2.rotate_camera_shoot")
        _fragmentCameraBinding = binding
        return fragmentCameraBinding.root
    }

    override fun onResume() {
        super.onResume()
        // Without camera permission the fragment leaves for the permissions screen and returns, so
        // nothing is bound; otherwise setup runs again on every resume.
        if (!PermissionsFragment.hasPermissions(requireContext())) {
            findNavController().navigate(
                VideoRecordFragmentDirections.actionCameraToPermissions()
            )
            return
        }
        initCameraFragment()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        StatusBarHelper.setStatusBarMarginTopWhenFullScreen(fragmentCameraBinding.backButton)
        fragmentCameraBinding.backButton.setOnClickListener {
            activity?.setResult(Activity.RESULT_CANCELED)
            activity?.finish()
        }
    }


    /**
     * The binding is dropped first so no later callback touches views of a destroyed hierarchy.
     */
    override fun onDestroyView() {
        _fragmentCameraBinding = null
        super.onDestroyView()

        // Shut down our background executor
        cameraExecutor?.shutdown()
    }

    @SuppressLint("DefaultLocale", "Range")
    private suspend fun bindCameraUseCases() {
        // Suspends until the process-wide provider is ready; this runs inside the view lifecycle
        // scope launched by initCameraFragment.
        cameraProvider = ProcessCameraProvider.getInstance(requireContext()).await()
        val cameraSelector = if (isBack) CameraSelector.DEFAULT_BACK_CAMERA
        else CameraSelector.DEFAULT_FRONT_CAMERA
        // Asks for a 16:9 output and lets CameraX fall back to the closest ratio the device
        // supports.
        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .build()
        val preview = Preview.Builder().setResolutionSelector(resolutionSelector).build().apply {
            setSurfaceProvider(fragmentCameraBinding.previewView.surfaceProvider)
        }
        // The recorder uses the highest quality the camera offers.
        val qualitySelector = QualitySelector.from(Quality.HIGHEST)
        val recorder = Recorder.Builder()
            .setQualitySelector(qualitySelector)
            .build()
        videoCapture = VideoCapture.withOutput(recorder)
        try {
            // Everything is unbound first because this runs on every resume, and binding use cases
            // that are already bound would fail. Binding to viewLifecycleOwner stops the camera
            // when the view is destroyed.
            cameraProvider?.unbindAll()
            camera = cameraProvider?.bindToLifecycle(
                viewLifecycleOwner,
                cameraSelector,
                videoCapture!!,
                preview
            )
            if (!validDevice()) {
                return
            }
            cameraManager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
            kotlin.runCatching {
                val cameraId = cameraManager?.cameraIdList?.get(0) ?: "0"
                cameraManager?.openCamera(cameraId, object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice) {

                    }

                    override fun onDisconnected(camera: CameraDevice) {
                        camera.close()
                    }

                    override fun onError(camera: CameraDevice, error: Int) {
                        camera.close()
                    }
                }, null)
            }
        } catch (exc: Exception) {
            // Binding errors are logged and the state reset rather than crashing the screen.
            XCSLog.e(TAG, "Use case binding failed", exc)
            resetUIandState("bindToLifecycle failed: $exc")
        }

    }

    /**
     * Returns the view's centre in screen coordinates; a 1080x1920 view placed at (0, 200) gives
     * (540, 1160).
     */
    private fun getViewCenter(view: View): Point {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0] + view.width / 2
        val y = location[1] + view.height / 2
        return Point(x, y)
    }

    /**
     * Builds an autofocus-only metering action at the preview centre with auto-cancel disabled, so
     * the focus is held instead of timing out. When that action completes, the listener runs on
     * the main executor and calls call whether focus succeeded, failed or was cancelled.
     */
    private fun toFixAF(call: () -> Unit) {
        val meteringPointFactory: MeteringPointFactory =
            fragmentCameraBinding.previewView.meteringPointFactory
        // 获取previewView中心点坐标
        val centerPoint = getViewCenter(fragmentCameraBinding.previewView)
        val autoFocusPoint = meteringPointFactory.createPoint(
            centerPoint.x.toFloat(), centerPoint.y.toFloat()
        )
        val autoFocusAction = FocusMeteringAction.Builder(
            autoFocusPoint,
            FocusMeteringAction.FLAG_AF
        ).disableAutoCancel()
            .build()
        val future = camera?.cameraControl?.startFocusAndMetering(autoFocusAction)
        // Each zoom change updates the shared currentZoomRatio for as long as this fragment is
        // alive.
        camera?.cameraInfo?.zoomState?.observe(this) {
            currentZoomRatio = it.zoomRatio
        }
        future?.addListener(
            {
                // The listener fires only after the future completes, so get() does not wait here.
                // A cancelled or failed focus action gives a null result.
                val result = kotlin.runCatching { future.get() }.getOrNull()
                // The extra capture-request settings are tried only after a successful focus, and
                // any exception they throw is caught and printed.
                if (result != null && result.isFocusSuccessful) {
                    // 进行对焦
                    kotlin.runCatching {
                        if (validDevice()) {
                            camera?.cameraControl!!.let { cameraControl ->
                                val focusDistance = cameraManager?.let {
                                    it.getCameraCharacteristics(
                                        it.cameraIdList?.get(0) ?: "0"
                                    )
                                }
                                    ?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                                    ?.get(0) ?: 0.0f
                                Camera2CameraControl.from(cameraControl)
                                    .setCaptureRequestOptions(
                                        CaptureRequestOptions.Builder()
                                            .setCaptureRequestOption(
                                                CaptureRequest.CONTROL_AF_MODE,
                                                CameraMetadata.CONTROL_AF_MODE_OFF
                                            )
                                            .setCaptureRequestOption(
                                                CaptureRequest.LENS_FOCUS_DISTANCE,
                                                focusDistance
                                            )
                                            .build()
                                    )
                            }
                        }
                    }.onFailure { exception -> exception.printStackTrace() }
                }
                // The outcome of the focus attempt is logged every time, before recording starts.
                XCSLog.e(
                    TAG,
                    "isDone -> ${future.isDone} " +
                            "isCancel -> ${future.isCancelled} " +
                            "isFocusSuccessful -> ${result?.isFocusSuccessful}"
                )
                // Always reached, so a failed focus still lets recording begin.
                call.invoke()
            },
            mainThreadExecutor
        )
    }

    override fun onPause() {
        super.onPause()
        // The camera is released while paused. The widgets go back to their idle look: back button
        // shown, timer reset and hidden, tips shown, record button paused.
        cameraProvider?.unbindAll() //停止使用摄像头
        fragmentCameraBinding.backButton.isVisible = true

        fragmentCameraBinding.tvTime.text = defaultTime()
        fragmentCameraBinding.tvTime.visibility = View.INVISIBLE
        fragmentCameraBinding.tvTips.isVisible = true
        fragmentCameraBinding.btnRecord.onPause()

    }

    /**
     * 默认时间
     */
    private fun defaultTime(): String {
        return "00:00:00"
    }

    private fun startRecording() {
        // A fixed file name, so each recording overwrites the last; initCameraFragment also
        // empties the directory on resume.
        val outFile = File(outputDirectory, "correct_video001.mp4")
        XCSLog.i(TAG, "outFile: $outFile")
        val fileOutput = FileOutputOptions.Builder(outFile).build()
        // Stays null when videoCapture has not been bound yet; in that case
        // onRecordFinishedListener has nothing to stop.
        activeRecording = videoCapture?.output
            ?.prepareRecording(requireActivity(), fileOutput)
            ?.apply { if (audioEnabled) withAudioEnabled() }
            ?.start(mainThreadExecutor, captureListener)
        XCSLog.i(TAG, "Recording started")
    }

    private fun initCameraFragment() {
        // Creates the nested second_calibrate/video folders as needed. An existing video folder is
        // deleted and recreated, so each resume starts with an empty directory.
        val root = File(FileUtil.getAppRootPth(activity), "second_calibrate")
        if (!root.exists()) {
            root.mkdirs()
        }
        val mediaDir = File(root, "video")
        if (!mediaDir.exists()) {
            mediaDir.mkdirs()
        } else {
            FileHelper.deleteDirectory(mediaDir)
            mediaDir.mkdirs()
        }
        outputDirectory = mediaDir
        isRecordFinish = false

        // A new single-thread executor is created on each resume; onDestroyView shuts down the one
        // currently held.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // Initialize UI elements
        initializeUI()

        // Set up the camera and its use cases
        viewLifecycleOwner.lifecycleScope.launch {
            bindCameraUseCases()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initializeUI() {
        fragmentCameraBinding.btnRecord.setOnEventListener(object :
            CircleProgressButtonView.OnEventListener {
            override fun onLongClick(callback: CircleProgressButtonView.DoCallback?) {
                // A new recording may start only if none has run yet (null) or the last one has
                // finalized; a Start still in progress blocks a second long press.
                if (recordingState !is VideoRecordEvent.Finalize && recordingState != null) {
                    return
                }
                toFixAF {
                    fragmentCameraBinding.backButton.isVisible = false
                    // A new recording: an earlier Finalize must not keep a quick release from stopping it.
                    recordingState = null
                    startRecording()
                    fragmentCameraBinding.tvTime.visibility = View.VISIBLE
                    fragmentCameraBinding.tvTips.visibility = View.INVISIBLE
                    callback?.start()
                }
            }

            override fun onTimeChange(currentTime: Int) {
                // The count is treated as seconds: 7 shows "00:00:07" and 42 shows "00:00:42".
                fragmentCameraBinding.tvTime.text =
                    if (currentTime < 10) "00:00:0$currentTime" else "00:00:$currentTime"
            }

            override fun onRecordFinishedListener() {
                // Stops only a live recording whose Finalize has not arrived. isRecordFinish is
                // set before stop() so the coming Finalize opens the viewer, and clearing
                // activeRecording makes a repeated call do nothing.
                activeRecording?.takeUnless { recordingState is VideoRecordEvent.Finalize }
                    ?.apply {
                        isRecordFinish = true
                        stop()
                        activeRecording = null
                    }
            }
        })
    }

    /**
     * Updates the UI according to the CameraX VideoRecordEvent type.
     */
    private fun updateUI(event: VideoRecordEvent) {
        // Only Start and Finalize reach showUI; Status, Pause and Resume are ignored, and any
        // other event type is logged as an error.
        when (event) {
            is VideoRecordEvent.Status -> {

            }

            is VideoRecordEvent.Start -> {
                showUI(UiState.RECORDING, event.getName())
            }

            is VideoRecordEvent.Finalize -> {
                showUI(UiState.FINALIZED, event.getName())
            }

            is VideoRecordEvent.Pause -> {

            }

            is VideoRecordEvent.Resume -> {

            }

            else -> {
                XCSLog.e(TAG, "Error(Unknown Event) from Recorder")
            }
        }
    }

    /**
     * Only writes the given status text to the log.
     */
    private fun showUI(state: UiState, status: String = "idle") {
        XCSLog.i(TAG, "showUI: UiState: $status")
    }

    /**
     * Called when binding fails; it logs the reason and turns audio off for later recordings.
     */
    private fun resetUIandState(reason: String) {
        showUI(UiState.IDLE, reason)
        audioEnabled = false
    }


    private fun showVideo(event: VideoRecordEvent) {
        // Ignores every event except a Finalize that follows a stop requested through the record
        // button.
        if (event !is VideoRecordEvent.Finalize || !isRecordFinish) {
            return
        }
        // Since the activity triggered by the Uri might be started
        // before the files are closed, we will only attempt to open
        // the activity if the current Lifecycle is STARTED or RESUMED.
        lifecycleScope.launch {
            when {
                lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) -> {
                    findNavController()
                        .navigate(
                            VideoRecordFragmentDirections.actionCameraFragmentToVideoViewer(event.outputResults.outputUri)
                        )
                }
            }
        }
    }

    private fun validDevice(): Boolean {
        return false
    }

    /**
     * 切换前后置[CameraSelector.DEFAULT_BACK_CAMERA]
     * [CameraSelector.DEFAULT_FRONT_CAMERA]
     */
    private fun switchCamera() {
        isBack = !isBack
        lifecycleScope.launch {
            bindCameraUseCases()
        }
    }

}

/**
 * Short label for each event type, used in the log lines from updateUI; any other event type maps
 * to "Error(Unknown)".
 */
fun VideoRecordEvent.getName(): String {
    return when(this) {
        is VideoRecordEvent.Status -> "Status"
        is VideoRecordEvent.Start -> "Started"
        is VideoRecordEvent.Finalize -> "Finalized"
        is VideoRecordEvent.Pause -> "Paused"
        is VideoRecordEvent.Resume -> "Resumed"
        else -> "Error(Unknown)"
    }
}
