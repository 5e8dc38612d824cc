/*
 * A two-button error dialog whose title, tip and switch button text are looked up in LanguageUtil,
 * the title under an incorrect-QR-code key. onClick closes the dialog first and then calls
 * onCloseClick or onBtnClick on the optional CodeErrorBtnCallback. With no callback, it closes
 * right after creation.
 */
package com.cyvizo.xcs.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.cyvizo.xcs.R
import com.cyvizo.xcs.base.BaseDialogFragment
import com.cyvizo.xcs.base.BaseViewModel
import com.cyvizo.xcs.databinding.DialogCodeErrorBinding
import com.cyvizo.xcs.util.DensityUtil
import com.cyvizo.xcs.util.LanguageUtil

class CodeErrorDialog(val callback: CodeErrorBtnCallback? = null) :
    BaseDialogFragment<DialogCodeErrorBinding, BaseViewModel>(),
    View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system without the callback its buttons answer to, so it closes.
        if (callback == null) dismissAllowingStateLoss()
    }

    override fun getViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogCodeErrorBinding {
        return DialogCodeErrorBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        viewBinding.btnCodeCancel.setOnClickListener(this)
        viewBinding.btnSwitchDevice.setOnClickListener(this)
        viewBinding.tvTitle.text = LanguageUtil.getLanguageString("app_v2_2.incorrect_qr_code")
        viewBinding.errorTips.text = LanguageUtil.getLanguageString("app_v2_2.please_switch_device")
        viewBinding.btnSwitchDevice.text = LanguageUtil.getLanguageString("app_v2_2.go_to_switch")
        setWidthFraction(0.8f)
        // Width is a 0.8 fraction, but height is a fixed 231 dp, converted to pixels through
        // DensityUtil, so the height does not scale with the screen.
        setHeight(DensityUtil.dp2px(context, 231f))
    }

    override fun initData() {

    }

    override fun bindObserver() {

    }

    /**
     * btn_code_cancel maps to onCloseClick and btn_switch_device to onBtnClick. Any other id
     * matches no branch and does nothing.
     */
    override fun onClick(v: View) {
        when(v.id) {
            R.id.btn_code_cancel -> {
                dismiss()
                callback?.onCloseClick()
            }
            R.id.btn_switch_device -> {
                dismiss()
                callback?.onBtnClick()
            }
        }
    }

    /**
     * Supplied by the caller. Each method answers one button and runs only after dismiss() has
     * been called.
     */
    interface CodeErrorBtnCallback {
        fun onBtnClick()
        fun onCloseClick()
    }
}
