/*
 * Holds a notice view and its animator so that one dismiss detaches and hides the view and stops
 * the spin.
 */
package com.cyvizo.xcs.util.extend

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup

data class CustomToast(private var rootView: View? = null, private var rotateAnimator: ObjectAnimator?) {
    fun dismiss() {
        // The view is removed in its own runCatching, so a failure there still lets the animator
        // be cancelled.
        runCatching {
            (rootView?.parent as? ViewGroup)?.removeView(rootView)
            rootView?.visibility = View.GONE
            rootView = null
        }
        runCatching {
            rotateAnimator?.cancel()
            rotateAnimator = null
        }
    }
}
