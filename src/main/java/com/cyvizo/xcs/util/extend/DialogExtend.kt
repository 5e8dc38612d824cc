/*
 * Extension functions on Context that build and show custom AlertDialogs from inflated layouts: a
 * one-button notice, a confirm/cancel choice, a text-input prompt and a button-less calibration
 * notice. Each one only does anything when the context is a ComponentActivity, whose
 * layoutInflater inflates the view. Empty string arguments keep the layout's own text, except
 * where a LanguageUtil string is used as a fallback. After show(), each dialog gets a transparent
 * window background and a width of the screen width minus the dp_64 dimension, with height
 * wrapping its content.
 */
package com.cyvizo.xcs.util.extend

import android.app.AlertDialog
import android.content.Context
import android.text.TextUtils
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.activity.ComponentActivity

import com.cyvizo.xcs.DeviceManager
import com.cyvizo.xcs.R
import com.cyvizo.xcs.util.LanguageUtil

/**
 * Shows a dialog with a single confirm button. When the context is not a ComponentActivity,
 * nothing is shown. The confirm callback runs before the dialog is dismissed.
 */
fun Context.showCommonDialogV1(
    message: String = "",
    title:String = "",
    confirmText: String = "",
    cancelAble:Boolean = false,
    confirm:() -> Unit
) {
    val builder = AlertDialog.Builder(this)
    if (this is ComponentActivity) {
        val dialogLayout = this.layoutInflater.inflate(R.layout.layout_custom_dialog, null)
        builder.setView(dialogLayout)

        val tvTitle: TextView = dialogLayout.findViewById(R.id.tv_title)
        val tvConfirm: TextView = dialogLayout.findViewById(R.id.tv_confirm)
        val tvContent: TextView = dialogLayout.findViewById(R.id.tv_content)
        if (!TextUtils.isEmpty(message)) {
            tvContent.text = message
        }else{
            // An empty message falls back to a LanguageUtil string, so the content text is never
            // left as the layout default.
            tvContent.text = LanguageUtil.getLanguageString("app_v2_2.measure_distance_tap")
        }
        if (!TextUtils.isEmpty(confirmText)) {
            tvConfirm.text = confirmText
        }
        if (!TextUtils.isEmpty(title)) {
            tvTitle.text = title
        }

        val alertDialog = builder.create()
        // A transparent window background lets the inflated layout's own background and shape show
        // instead of the default dialog frame.
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // With cancelAble false, back presses and outside touches do not close the dialog, so only
        // the button can close it.
        alertDialog.setCancelable(cancelAble)
        tvConfirm.setOnClickListener {
            confirm.invoke()
            alertDialog.dismiss()
        }
        // Sizing happens after show(). It copies the window's current attributes so that only
        // width and height change.
        alertDialog.show()
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(alertDialog.window?.attributes)
        // A null screen size gives 0 as the base width. getDimension returns pixels, so a 1080 px
        // screen with dp_64 at 192 px gives 888 px.
        val screenWidth = DeviceManager.getSmartScreenSize()?.x ?: 0
        layoutParams.width = (screenWidth - this.resources.getDimension(R.dimen.dp_64)).toInt()
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        alertDialog.window?.setAttributes(layoutParams)
    }
}

/**
 * Confirm/cancel variant of the dialog above. Each button runs its callback and then dismisses.
 * The cancel callback defaults to a no-op.
 */
fun Context.showConfirmDialog(
    message: String = "",
    title: String = "",
    confirmText: String = "",
    cancelText: String = "",
    cancelAble: Boolean = false,
    cancel: () -> Unit = {},
    confirm: () -> Unit
) {
    val builder = AlertDialog.Builder(this)
    if (this is ComponentActivity) {
        val dialogLayout =
            this.layoutInflater.inflate(R.layout.layout_custom_dialog_confirm, null)
        builder.setView(dialogLayout)

        val tvTitle: TextView = dialogLayout.findViewById(R.id.tv_title)
        val tvConfirm: TextView = dialogLayout.findViewById(R.id.tv_confirm)
        val tvCancel: TextView = dialogLayout.findViewById(R.id.tv_cancel)
        val tvContent: TextView = dialogLayout.findViewById(R.id.tv_content)
        if (!TextUtils.isEmpty(message)) {
            tvContent.text = message
        }else{
            tvContent.text = LanguageUtil.getLanguageString("app_v2_2.measure_distance_tap")
        }
        if (!TextUtils.isEmpty(confirmText)) {
            tvConfirm.text = confirmText
        }else{
            // An empty confirmText falls back to a LanguageUtil string. An empty cancelText keeps
            // the layout's own label.
            tvConfirm.text = LanguageUtil.getLanguageString("app_v2_2.calibrate_again")
        }

        if (!TextUtils.isEmpty(cancelText)) {
            tvCancel.text = cancelText
        }
        if (!TextUtils.isEmpty(title)) {
            tvTitle.text = title
        }

        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        alertDialog.setCancelable(cancelAble)
        tvConfirm.setOnClickListener {
            confirm.invoke()
            alertDialog.dismiss()
        }
        tvCancel.setOnClickListener {
            cancel.invoke()
            alertDialog.dismiss()
        }
        alertDialog.show()
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(alertDialog.window?.attributes)
        val screenWidth = DeviceManager.getSmartScreenSize()?.x ?: 0
        layoutParams.width = (screenWidth - this.resources.getDimension(R.dimen.dp_64)).toInt()
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        alertDialog.window?.setAttributes(layoutParams)
    }
}

/**
 * Prompts for text and passes the trimmed input to confirm. A blank entry keeps the dialog open.
 */
fun Context.showInputDialog(
    title: String = "",
    confirmText: String = "",
    cancelText: String = "",
    cancelAble: Boolean = false,
    cancel: () -> Unit = {},
    confirm: (String) -> Unit
) {
    val builder = AlertDialog.Builder(this)
    if (this is ComponentActivity) {
        val dialogLayout =
            this.layoutInflater.inflate(R.layout.layout_custom_dialog_input, null)
        builder.setView(dialogLayout)

        val tvTitle: TextView = dialogLayout.findViewById(R.id.tv_title)
        val tvConfirm: TextView = dialogLayout.findViewById(R.id.tv_confirm)
        val tvCancel: TextView = dialogLayout.findViewById(R.id.tv_cancel)
        val edContent: EditText = dialogLayout.findViewById(R.id.ed_content)
        if (!TextUtils.isEmpty(confirmText)) {
            tvConfirm.text = confirmText
        }else{
            tvConfirm.text = LanguageUtil.getLanguageString("app_v2_2.calibrate_again")
        }

        if (!TextUtils.isEmpty(cancelText)) {
            tvCancel.text = cancelText
        }
        if (!TextUtils.isEmpty(title)) {
            tvTitle.text = title
        }

        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        alertDialog.setCancelable(cancelAble)
        tvConfirm.setOnClickListener {
            // The input is trimmed before the empty check, so whitespace-only input such as "  "
            // is rejected.
            val content = edContent.text.trim().toString()
            if (TextUtils.isEmpty(content)){
                // The early return shows an info toast and skips both confirm and dismiss, leaving
                // the dialog up so the user can try again.
                showTopToast("请输入内容",ToastType.TYPE_INFO)
                return@setOnClickListener
            }
            confirm.invoke(content)
            alertDialog.dismiss()
        }
        tvCancel.setOnClickListener {
            cancel.invoke()
            alertDialog.dismiss()
        }
        alertDialog.show()
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(alertDialog.window?.attributes)
        // Unlike the two dialogs above, the base width here comes from the right edge of
        // getScreenSize() rather than from DeviceManager.
        layoutParams.width = (getScreenSize().right - this.resources.getDimension(R.dimen.dp_64)).toInt()
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        alertDialog.window?.setAttributes(layoutParams)
    }
}


/**
 * Shows a calibration notice that has no buttons and returns the dialog, so the caller can dismiss
 * it later. Returns null without showing anything when the context is not a ComponentActivity.
 */
fun Context.showCalibrateDialog(
    message: String = "",
    cancelAble:Boolean = false
):AlertDialog? {
    val builder = AlertDialog.Builder(this)
    if (this is ComponentActivity) {
            val dialogLayout = this.layoutInflater.inflate(R.layout.layout_custom_dialog_calibrate, null)
            builder.setView(dialogLayout)

            val tvContent: TextView = dialogLayout.findViewById(R.id.tv_content)
            if (!TextUtils.isEmpty(message)) {
                tvContent.text = message
            }else{
                // An empty message falls back to its own LanguageUtil string.
                tvContent.text = LanguageUtil.getLanguageString("app_v2_2.takes_30s_60s")
            }

            val alertDialog = builder.create()
            alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            // With the default cancelAble of false, the user cannot close this dialog, so the
            // caller must keep the returned reference and dismiss it.
            alertDialog.setCancelable(cancelAble)
            alertDialog.show()
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(alertDialog.window?.attributes)
            layoutParams.width = (getScreenSize().right - this.resources.getDimension(R.dimen.dp_64)).toInt()
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            alertDialog.window?.setAttributes(layoutParams)
            return alertDialog
        }
    // Only reached for contexts that are not a ComponentActivity. The builder created above is
    // then never used.
    return null
}
