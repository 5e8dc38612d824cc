/*
 * A two-button confirmation dialog whose title and message are looked up in LanguageUtil when
 * initView runs. Both buttons go through the single onClick. It closes the dialog and then reports
 * the choice to the optional BtnCallback: bt_no as the left button and bt_yes as the right. With
 * no callback, the dialog closes as soon as it is created.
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
import com.cyvizo.xcs.databinding.DialogCancelTransmitBinding
import com.cyvizo.xcs.util.LanguageUtil

class CancelTransmitDialog(val callback: BtnCallback? = null) :
    BaseDialogFragment<DialogCancelTransmitBinding, BaseViewModel>(), View.OnClickListener {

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
    ): DialogCancelTransmitBinding {
        return DialogCancelTransmitBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        viewBinding.btNo.setOnClickListener(this)
        viewBinding.btYes.setOnClickListener(this)
        viewBinding.tvTitle.text = LanguageUtil.getLanguageString("app_v2_2.tips")
        viewBinding.cancelConfirmContent.text = LanguageUtil.getLanguageString("app_v2_2.want_cancel_picture")
        // Sized by fractions rather than fixed dp: 0.8 for width and 0.2 for height.
        setWidthFraction(0.8f)
        setHeightFraction(0.2f)
    }

    override fun initData() {

    }

    override fun bindObserver() {

    }

    /**
     * Dismisses before calling back, so any dialog the callback opens appears after this one has
     * been asked to close. Ids other than the two buttons are ignored.
     */
    override fun onClick(v: View) {
        when(v.id) {
            R.id.bt_no -> {
                dismiss()
                callback?.onLeftBtnClick()
            }
            R.id.bt_yes -> {
                dismiss()
                callback?.onRightBtnClick()
            }
        }
    }
}
