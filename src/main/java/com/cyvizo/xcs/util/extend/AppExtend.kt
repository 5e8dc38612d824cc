/*
 * Extension functions that measure the current window and show a top-positioned notice. The size
 * helpers read window bounds from WindowMetrics on API 30 and later, and read display metrics on
 * older versions. They return an empty rect or null when the receiver is not a ComponentActivity.
 * The notice helper inflates one layout and sets its text and icon by type. A loading notice is
 * laid over the activity's content view with a spinning icon, while other types are shown as a
 * system Toast. Each call returns a CustomToast whose dismiss removes the overlay and stops the
 * spin.
 */
package com.cyvizo.xcs.util.extend

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowMetrics
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.annotation.StringRes

import com.cyvizo.xcs.AppApplication
import com.cyvizo.xcs.R

import kotlin.Pair

/**
 * A non-activity context yields a 0 by 0 rect instead of a measured size.
 */
fun Context.getScreenSize(): Rect {
    if (this !is ComponentActivity) {
        return Rect(0, 0, 0, 0)
    }
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics: WindowMetrics = this.windowManager.currentWindowMetrics
        windowMetrics.windowInsets.getInsetsIgnoringVisibility(
            WindowInsets.Type.systemBars()
        )
        windowMetrics.bounds
    } else {
        val outMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(outMetrics)
        Rect(0, 0, outMetrics.widthPixels, outMetrics.heightPixels)
    }
}

/**
 * Width is right minus left and height is bottom minus top, so bounds (0, 0, 1080, 2340) give
 * (1080, 2340); a non-activity context yields null.
 */
fun Context.getScreenWidthAndHeight(): Pair<Int, Int>? {
    if (this !is ComponentActivity) {
        return null
    }
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics: WindowMetrics = this.windowManager.currentWindowMetrics
        windowMetrics.windowInsets.getInsetsIgnoringVisibility(
            WindowInsets.Type.systemBars()
        )
        val screenWidth = windowMetrics.bounds.right - windowMetrics.bounds.left
        val screenHeight = windowMetrics.bounds.bottom - windowMetrics.bounds.top
        Pair(screenWidth, screenHeight)
    } else {
        val outMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(outMetrics)
        Pair(outMetrics.widthPixels, outMetrics.heightPixels)
    }
}

fun Activity.showTopToast(
    @StringRes resId: Int,
    type: ToastType = ToastType.TYPE_SUCCESS,
    durationTime: Long = 3000L
): CustomToast {
    // A resId of -1 means no text: the empty string makes the String overload hide the label.
    return if (resId == -1) {
        showTopToast("", type, durationTime)
    } else {
        showTopToast(resources.getString(resId), type, durationTime)
    }
}

fun Activity.showTopToast(
    content: String,
    type: ToastType = ToastType.TYPE_SUCCESS,
    durationTime: Long = 3000L
): CustomToast {
    val toastView = View.inflate(this, R.layout.layout_loading_toast, null)
    val tvTips = toastView.findViewById<TextView>(R.id.tv_content)
    tvTips.text = content
    // With empty text only the icon remains visible.
    tvTips.visibility = if (TextUtils.isEmpty(content)) View.GONE else View.VISIBLE
    val ivLoading = toastView.findViewById<ImageView>(R.id.iv_loading)
    // Only the loading branch attaches to this content frame.
    val contentView = this.findViewById<FrameLayout>(android.R.id.content)
    val animator = when (type) {
        ToastType.TYPE_LOADING -> {
            ivLoading.setImageResource(R.mipmap.icon_loading)
            // The icon turns once every 1500 ms at constant speed and repeats until
            // CustomToast.dismiss cancels it.
            ObjectAnimator.ofFloat(ivLoading, "rotation", 0.0f, 360.0f).apply {
                duration = 1500
                interpolator = LinearInterpolator()
                repeatCount = ObjectAnimator.INFINITE
                start()
            }
        }
        // Non-loading types have no animation, so the CustomToast holds a null animator.
        ToastType.TYPE_SUCCESS -> {
            ivLoading.setImageResource(R.mipmap.icon_msg_success)
            null
        }
        ToastType.TYPE_ERROR -> {
            ivLoading.setImageResource(R.mipmap.icon_msg_error)
            null
        }
        ToastType.TYPE_INFO -> {
            ivLoading.setImageResource(R.mipmap.icon_info)
            null
        }
        else -> {
            ivLoading.setImageResource(R.mipmap.icon_msg_success)
            null
        }
    }

    val customToast = CustomToast(toastView, animator)
    // The loading overlay fills the whole content view and stays until it is dismissed; other
    // types are timed by the system Toast.
    if (type == ToastType.TYPE_LOADING) {
        toastView.setOnClickListener {
            // swallow clicks so the overlay blocks the content underneath
        }
        contentView.addView(
            toastView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    } else {
        // The application context is used, so this Toast is not bound to the activity's lifetime.
        Toast(AppApplication.context).apply {
            duration = Toast.LENGTH_LONG
            setGravity(Gravity.TOP, 0, 0)
            view = toastView
        }.show()
    }
    return customToast
}
