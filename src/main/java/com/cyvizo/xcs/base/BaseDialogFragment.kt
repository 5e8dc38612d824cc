package com.cyvizo.xcs.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBinding

/**
 * A dialog built from a view binding: the subclass inflates its binding, then initView, initData
 * and bindObserver run once the view exists. The size set with setWidth/setHeight (pixels) or
 * setWidthFraction/setHeightFraction (fractions of the screen) is applied to the window on start.
 */
abstract class BaseDialogFragment<VB : ViewBinding, VM : BaseViewModel> : DialogFragment() {

    protected lateinit var viewBinding: VB

    private var width = WindowManager.LayoutParams.WRAP_CONTENT
    private var height = WindowManager.LayoutParams.WRAP_CONTENT

    abstract fun getViewModel(): VM

    abstract fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): VB

    abstract fun initView()

    abstract fun initData()

    abstract fun bindObserver()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewBinding = getViewBinding(inflater, container)
        return viewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getViewModel()
        initView()
        initData()
        bindObserver()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(width, height)
    }

    fun setWidth(width: Int) {
        this.width = width
    }

    fun setHeight(height: Int) {
        this.height = height
    }

    fun setWidthFraction(fraction: Float) {
        width = (resources.displayMetrics.widthPixels * fraction).toInt()
    }

    fun setHeightFraction(fraction: Float) {
        height = (resources.displayMetrics.heightPixels * fraction).toInt()
    }
}
