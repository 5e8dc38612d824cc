/*
 * Shows a captured photo, whose path comes from navigation arguments, and lets the user go back to
 * retake it or run calibration. On "done", a loading toast is shown while, on the IO dispatcher,
 * an empty "ext_dir" output folder is prepared under "second_calibrate" and
 * OpenCVHelper.calibration processes the photo into it. A result of "-1" opens a dialog to quit or
 * retake. Any other result is sent, with the current zoom ratio, as the response to the
 * NativeRpc.localMapping entry keyed by the activity's extId, and the shared zoom and mapping
 * state are then reset.
 */
package com.cyvizo.xcs.second_calibrate.take_picture.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.cyvizo.wasm.OpenCVHelper
import com.cyvizo.xcs.databinding.FragmentPhotoViewerBinding
import com.cyvizo.xcs.rpc.NativeRpc
import com.cyvizo.xcs.second_calibrate.take_picture.TakePictureAndPreviewActivity
import com.cyvizo.xcs.util.FileHelper
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.extend.ToastType
import com.cyvizo.xcs.util.extend.showConfirmDialog
import com.cyvizo.xcs.util.extend.showTopToast
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoViewerFragment : Fragment() {

    private var _binding: FragmentPhotoViewerBinding? = null
    /**
     * Throws if used outside the onCreateView–onDestroyView window.
     */
    private val binding get() = _binding!!

    private val args: PhotoViewerFragmentArgs by navArgs()

    /**
     * Filled from the nav argument in onViewCreated, then used both for display and as the
     * calibration input.
     */
    var picPath: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPhotoViewerBinding.inflate(inflater, container, false)
        binding.tvComplete.text = LanguageUtil.getLanguageString("app_v2_2.done")
        binding.tvRetry.text = LanguageUtil.getLanguageString("app_v2_2.shoot_again")
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        picPath = args.photoPath
        Glide.with(this)
            .load(picPath)
            .into(binding.imageView)
        binding.toolbar.setNavigationOnClickListener {
            findNavController().navigate(PhotoViewerFragmentDirections.actionBackToTakePicture())
        }
        binding.tvRetry.setOnClickListener {
            findNavController().navigate(PhotoViewerFragmentDirections.actionBackToTakePicture())
        }
        binding.tvComplete.setOnClickListener {
            lifecycleScope.launch {
                val toast = requireActivity().showTopToast(
                    LanguageUtil.getLanguageString("app_v2_2.takes_30s_60s"),
                    ToastType.TYPE_LOADING
                )
                // Directory work and calibration run off the main thread. The block's last
                // expression, the calibration return value, becomes result.
                val result = withContext(Dispatchers.IO) {
                    val secondCalibrateDir =
                        File(
                            FileUtil.getAppRootPth(activity),
                            "second_calibrate"
                        )
                    if (!secondCalibrateDir.exists()) {
                        secondCalibrateDir.mkdirs()
                    }
                    val resultDir =
                        File(
                            secondCalibrateDir,
                            "ext_dir"
                        )
                    // The old output folder is deleted and recreated, so each run writes into an
                    // empty directory.
                    if (resultDir.exists()) {
                        FileHelper.deleteDirectory(resultDir)
                    }
                    if (resultDir.exists() == false) {
                        resultDir.mkdirs()
                    }
                    OpenCVHelper.calibration(requireContext(), picPath, resultDir.absolutePath)
                }
                toast.dismiss()
                // "-1" marks failure. Cancel closes the whole activity, and confirm returns to the
                // take-picture screen.
                if (result == "-1") {
                    requireActivity().showConfirmDialog(
                        LanguageUtil.getLanguageString("app_v2_2.shoot_video_different"),
                        LanguageUtil.getLanguageString("app_v2_2.calibration_failed"),
                        cancel = {
                            requireActivity().finish()
                        },
                        confirm = {
                            findNavController().navigate(PhotoViewerFragmentDirections.actionBackToTakePicture())
                        })
                } else {
                    // Answer the pending RPC request with the calibration result
                    (requireActivity() as? TakePictureAndPreviewActivity)?.let { activity ->
                        if (NativeRpc.localMapping.containsKey(activity.extId)) {
                            // p.first sends the response, and p.second is passed to it together
                            // with the result map.
                            val pair = NativeRpc.localMapping[activity.extId]
                            pair?.let { p ->
                                p.first.sendResponse(
                                    p.second,
                                    mutableMapOf(
                                        "pointString" to result,
                                        "lensPosition" to TakePictureFragment.currentZoomRatio
                                    )
                                )
                            }
                            // The activity is finished only when a mapping exists for extId.
                            // Otherwise the user stays on this screen.
                            requireActivity().finish()
                        }
                    }
                    // The zoom is reset only after it was read into the response above.
                    TakePictureFragment.currentZoomRatio = 1.0f
                    // Clears every pending mapping, not just this extId, even when none matched.
                    NativeRpc.localMapping.clear()
                }
            }
        }
    }

    override fun onDestroyView() {
        // Drops the view binding so it does not outlive the view.
        _binding = null
        super.onDestroyView()
    }
}
