/*
 * Builds its three-button column in code. Camera launches TakePicture into a new timestamped file
 * under app storage, album launches GetContent for images, and cancel dismisses. Each result
 * handler reports through answer and then dismisses, and onDismiss reports cancel through the same
 * once-only gate. The camera uri is carried across recreation in saved state.
 */
package com.cyvizo.xcs.common.imagepicker

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import com.cyvizo.xcs.R
import com.cyvizo.xcs.util.FileUriUtil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.File

/**
 * Bottom sheet that lets the user take a picture or pick one from the album. Exactly one of the
 * listener's calls is made: the picture, or cancel when the sheet closes without one.
 */
class ImagePickerBottomSheetFragment : BottomSheetDialogFragment() {

    interface ImagePickerListener {
        fun onImageSelected(imageUri: Uri)

        fun onCameraImageCaptured(imageUri: Uri)

        fun onSelectCanceled()
    }

    companion object {
        fun newInstance(listener: ImagePickerListener): ImagePickerBottomSheetFragment {
            // The listener is kept only in a field, not in arguments, so a recreated sheet loses
            // it and onAttach looks it up on the parent fragment or activity instead.
            return ImagePickerBottomSheetFragment().apply { this.listener = listener }
        }

        private const val KEY_CAMERA_URI = "camera_uri"
    }

    private var listener: ImagePickerListener? = null
    private var cameraUri: Uri? = null
    /**
     * Set by the first answer. The dismiss that follows a result also reaches onDismiss, which
     * would otherwise report cancel as well.
     */
    private var answered = false

    /**
     * Both launchers are registered as fields because the Activity Result API needs registration
     * before the fragment reaches CREATED.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = cameraUri
        // A false result or a lost uri reports nothing here; the dismiss below then reports
        // cancel.
        if (saved && uri != null) {
            answer { it.onCameraImageCaptured(uri) }
        }
        // Allowing state loss avoids an exception when the result arrives after the state was
        // saved.
        dismissAllowingStateLoss()
    }

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            answer { it.onImageSelected(uri) }
        }
        dismissAllowingStateLoss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (listener == null) {
            listener = (parentFragment as? ImagePickerListener) ?: (context as? ImagePickerListener)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera app may run long enough for this fragment to be recreated; the saved uri lets
        // the TakePicture result still report the file.
        if (cameraUri == null) {
            cameraUri = savedInstanceState?.getParcelable(KEY_CAMERA_URI)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_CAMERA_URI, cameraUri)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(context).apply {
                setText(R.string.image_picker_camera)
                setOnClickListener { openCamera() }
            })
            addView(Button(context).apply {
                setText(R.string.image_picker_album)
                setOnClickListener { pickImage.launch("image/*") }
            })
            addView(Button(context).apply {
                setText(R.string.image_picker_cancel)
                setOnClickListener { dismiss() }
            })
        }
    }

    private fun openCamera() {
        val context = requireContext()
        // App-specific external storage, or internal files when that is unavailable.
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "camera")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val uri = FileUriUtil.getUri(context, File(dir, "IMG_${System.currentTimeMillis()}.jpg"))
        cameraUri = uri
        takePicture.launch(uri)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Reached by the cancel button, back, a swipe, and the dismiss after a result; answered
        // lets only the first of these through.
        answer { it.onSelectCanceled() }
    }

    private fun answer(call: (ImagePickerListener) -> Unit) {
        if (answered) return
        answered = true
        // With no listener the answer is dropped, but answered is still set.
        listener?.let(call)
    }
}
