/*
 * Process-wide settings filled in once by init from the application; the file and log controllers
 * read the context and the debug flag from here.
 */
package com.cyvizo.xcs.common

import android.app.Application
import android.content.Context

object XCSContext {
    /**
     * Reading this before init has run throws UninitializedPropertyAccessException.
     */
    lateinit var applicationContext: Context
    var isDebug: Boolean = false
    var flavor: String = ""
    var imagePickerProvider: IImagePickerProvider? = null

    fun init(
        application: Application,
        isDebug: Boolean,
        flavor: String,
        imagePickerProvider: IImagePickerProvider
    ) {
        this.applicationContext = application
        this.isDebug = isDebug
        this.flavor = flavor
        this.imagePickerProvider = imagePickerProvider
    }
}
