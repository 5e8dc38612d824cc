/*
 * Default picker: it wraps the caller's ImagePickerListenerProxy in a bottom-sheet listener that
 * forwards each of the three callbacks unchanged, then shows the sheet on the activity's support
 * fragment manager.
 */
package com.cyvizo.xcs.common.imagepicker

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.cyvizo.xcs.common.IImagePickerProvider
import com.cyvizo.xcs.common.ImagePickerListenerProxy

class DefaultImagePickerProvider : IImagePickerProvider {

    override fun showImagePicker(
        activity: FragmentActivity,
        listener: ImagePickerListenerProxy
    ) {
        val imagePickerBottomSheetFragment =
            ImagePickerBottomSheetFragment.newInstance(object :
                ImagePickerBottomSheetFragment.ImagePickerListener {
                override fun onImageSelected(imageUri: Uri) {
                    listener.onImageSelected(imageUri)
                }

                override fun onCameraImageCaptured(imageUri: Uri) {
                    listener.onCameraImageCaptured(imageUri)
                }

                override fun onSelectCanceled() {
                    listener.onSelectCanceled()
                }
            })
        // The tag "ImagePicker" names the fragment in the manager; show commits a fragment
        // transaction, so the activity must still be able to accept one.
        imagePickerBottomSheetFragment.show(activity.supportFragmentManager, "ImagePicker")
    }

}
