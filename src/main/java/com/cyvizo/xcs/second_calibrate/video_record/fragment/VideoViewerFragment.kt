/*
 * Plays back a recorded calibration video, then lets the user reshoot or run the intrinsic
 * calibration on it and report the result back to the requester. The nav argument uri feeds both
 * the VideoView and OpenCVHelper.calibration, and the view binding exists only between
 * onCreateView and onDestroyView. On Done, doTask shows a cover and runs calibration plus
 * video-size capture on the IO dispatcher. It then hands a result map to returnToWeb, which
 * answers the pending request stored in NativeRpc.localMapping under the activity's SN code and
 * finishes the activity. The shared zoom ratio and that mapping are reset only after a successful
 * result.
 */
package com.cyvizo.xcs.second_calibrate.video_record.fragment

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.cyvizo.wasm.OpenCVHelper
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.camera.CorrectHelper
import com.cyvizo.xcs.databinding.FragmentVideoViewerBinding
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.rpc.NativeRpc
import com.cyvizo.xcs.second_calibrate.video_record.VideoRecordAndPreviewActivity
import com.cyvizo.xcs.util.FileHelper
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.extend.showConfirmDialog
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoViewerFragment : Fragment() {

    /**
     * Non-null only while the view exists; set in onCreateView and cleared in onDestroyView.
     */
    private var _binding: FragmentVideoViewerBinding? = null
    private val args: VideoViewerFragmentArgs by navArgs()

    /**
     * Throws if read before onCreateView or after onDestroyView, so callbacks that can outlive the
     * view must guard against it.
     */
    private val binding: FragmentVideoViewerBinding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentVideoViewerBinding.inflate(inflater, container, false).apply {
            tvRetry.text = LanguageUtil.getLanguageString("app_v2_2.reshoot")
            tvComplete.text = LanguageUtil.getLanguageString("app_v2_2.done")
            tvLoading.text = LanguageUtil.getLanguageString("app_v2_2.takes_30s_60s")
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showVideo()
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    private fun getScreenSize(context: Context): Pair<Int, Int> {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val displayMetrics = DisplayMetrics()
        display.getRealMetrics(displayMetrics)

        val screenHeight = displayMetrics.heightPixels
        val screenWidth = displayMetrics.widthPixels

        return Pair(screenWidth, screenHeight)
    }

    private fun showVideo() {
        binding.videoView.apply {
            setVideoURI(args.uri)
            requestFocus()
            // When playback ends, the play overlay reappears so the user can replay from the
            // start.
            setOnCompletionListener {
                binding.ivPlay.visibility = View.VISIBLE
            }
            start()
        }
        // Pause shortly after starting so the first frame stays visible as a preview
        binding.ivPlay.postDelayed({
            // The delayed task can fire after onDestroyView, when binding's !! would throw;
            // runCatching swallows that.
            kotlin.runCatching {
                binding.videoView.pause()
            }
        }, 150)

        binding.ivPlay.setOnClickListener {
            binding.ivPlay.visibility = View.GONE
            binding.ivCover.visibility = View.GONE
            // Seeking to 0 first restarts from the beginning, whether playback stopped at the
            // preview pause or at the end.
            binding.videoView.seekTo(0)
            binding.videoView.start()
        }

        binding.llCover.setOnClickListener {
            // Consume clicks so they don't reach the views below the cover
        }

        binding.tvRetry.setOnClickListener {
            // Reshoot only navigates back; no result is sent and the pending request stays in
            // NativeRpc.localMapping.
            lifecycleScope.launch {
                findNavController().navigate(
                    VideoViewerFragmentDirections.actionBackToRecord()
                )
            }
        }

        binding.tvComplete.setOnClickListener {
            doTask()
        }
    }

    private fun doTask() {
        lifecycleScope.launch {
            // The cover and blur stay up for the whole IO step, and llCover's empty click listener
            // absorbs taps meanwhile.
            binding.videoView.pause()
            binding.llCover.visibility = View.VISIBLE
            binding.blurview.visibility = View.VISIBLE
            // Assigned inside the IO block so the main-thread code below can build intrinsicPath
            // from it.
            var path = ""
            val pointString = withContext(Dispatchers.IO) {
                // If the activity is not a VideoRecordAndPreviewActivity or has no SN, the last
                // directory segment is empty.
                val sn = (requireActivity() as? VideoRecordAndPreviewActivity)?.getSNCode() ?: ""
                val root = FileUtil.getAppRootPth(activity)
                val rootDir = FileHelper.createDirsByRoot(root, "second_calibrate/intrinsic/${sn}")
                val file = File(rootDir, "camera_intrinsic.yml")
                // An empty yml file is created if absent; its absolute path is passed to
                // calibration and later reported as intrinsicPath.
                if (!file.exists()) {
                    file.createNewFile()
                }
                path = file.absolutePath
                XCSLog.e("SecondCalibrate", "二次校准算法开始执行")
                val pointString = OpenCVHelper.calibration(
                    requireContext(),
                    args.uri.path ?: "",
                    path
                )

                // An empty string or "-1" counts as failure, both here and after the IO block; on
                // failure no video size is stored.
                if (!TextUtils.isEmpty(pointString) && pointString != "-1") {
                    kotlin.runCatching {
                        // The size is stored once: an existing saved size is kept and only logged,
                        // otherwise the video metadata is read, e.g. a 1920x1080 recording saves
                        // 1920 and 1080; a missing key becomes 0.
                        var size = CorrectHelper.getSecondCalibrateSize()
                        if (size != null) {
                            XCSLog.e("SecondCalibrate", "保存视频尺寸: 历史值 -> ${size.first} * ${size.second}")
                        } else {
                            val retriever = MediaMetadataRetriever()
                            retriever.setDataSource(args.uri.path)
                            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
                            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
                            retriever.release()
                            size = width to height
                            CorrectHelper.saveSecondCalibrateSize(width, height)
                            XCSLog.e("SecondCalibrate", "保存视频尺寸:${size.first} * ${size.second}")
                        }
                    }.onFailure {
                        // A failure while reading or saving the size is only printed, and
                        // calibration is still reported as successful.
                        it.printStackTrace()
                    }
                }
                pointString
            }
            binding.llCover.visibility = View.GONE
            binding.blurview.visibility = View.GONE
            binding.videoView.resume()
            XCSLog.e("SecondCalibrate", "二次校准算法识别完成，结果为：$pointString")
            if (!TextUtils.isEmpty(pointString) && pointString != "-1") {
                // returnToWeb must run before localMapping.clear(), because it looks up the
                // pending request in that map by SN code.
                returnToWeb(mutableMapOf(
                    "pointString" to pointString,
                    "lensPosition" to VideoRecordFragment.currentZoomRatio,
                    "intrinsicPath" to FilePathHelper.localPathToWebPath(path),
                    "code" to 0,
                ))
                //重置参数
                VideoRecordFragment.currentZoomRatio = 1f
                NativeRpc.localMapping.clear()
            } else {
                // On failure, the dialog's cancel (exit) action sends code 1 and its confirm
                // action sends code 2; neither resets the zoom ratio or localMapping.
                requireActivity().showConfirmDialog(
                    LanguageUtil.getLanguageString("app_v2_2.shoot_video_different"),
                    LanguageUtil.getLanguageString("app_v2_2.calibration_failed"),
                    cancelText = LanguageUtil.getLanguageString("app_v2_2.exit"),
                    cancel = {
                        returnToWeb(mutableMapOf(
                            "code" to 1,
                        ))
                    }
                ) {
                    returnToWeb(mutableMapOf(
                        "code" to 2,
                    ))
                }

            }
        }
    }

    /**
     * Responds only if localMapping holds an entry for this activity's SN code, using the entry's
     * first element to send the data under its second; otherwise nothing is sent and the activity
     * stays open.
     */
    private fun returnToWeb(
        data: Map<String, Any>
    ) {
        (requireActivity() as? VideoRecordAndPreviewActivity)?.let { activity->
            if (NativeRpc.localMapping.containsKey(activity.getSNCode())) {
                NativeRpc.localMapping[activity.getSNCode()]?.let {
                    it.first.sendResponse(it.second, data)
                }
                requireActivity().finish()
            }
        }
    }
}
