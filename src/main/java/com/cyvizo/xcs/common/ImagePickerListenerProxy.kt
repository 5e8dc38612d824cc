/*
 * Callbacks for one picker session: a chosen image, a camera capture, or a cancellation.
 */
package com.cyvizo.xcs.common

import android.net.Uri

interface ImagePickerListenerProxy {

    fun onImageSelected(imageUri: Uri)

    fun onCameraImageCaptured(imageUri: Uri)

    fun onSelectCanceled()
}
