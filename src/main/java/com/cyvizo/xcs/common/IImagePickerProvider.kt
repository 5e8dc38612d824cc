/*
 * Contract for showing an image picker from an activity and reporting the outcome through
 * ImagePickerListenerProxy.
 */
package com.cyvizo.xcs.common

import androidx.fragment.app.FragmentActivity

interface IImagePickerProvider {

    fun showImagePicker(activity: FragmentActivity, listener: ImagePickerListenerProxy)
}
