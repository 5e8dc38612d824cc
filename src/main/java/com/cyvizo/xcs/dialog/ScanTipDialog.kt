/*
 * A three-step instructions dialog whose step texts and button label are looked up in
 * LanguageUtil. Its single button only closes it. It takes no callback, so no other code is told
 * when it closes.
 */
package com.cyvizo.xcs.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.cyvizo.xcs.R
import com.cyvizo.xcs.base.BaseDialogFragment
import com.cyvizo.xcs.base.BaseViewModel
import com.cyvizo.xcs.databinding.DialogScanTipBinding
import com.cyvizo.xcs.util.LanguageUtil

class ScanTipDialog : BaseDialogFragment<DialogScanTipBinding, BaseViewModel>(), View.OnClickListener {

    override fun getViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogScanTipBinding {
        return DialogScanTipBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        viewBinding.btGotIt.setOnClickListener(this)
        viewBinding.tvStep1.text = LanguageUtil.getLanguageString("app_v2_2.pc_xcs_click")
        viewBinding.tvStep2.text = LanguageUtil.getLanguageString("app_v2_2.picture_xcs_computer")
        viewBinding.tvStep3.text = LanguageUtil.getLanguageString("app_v2_2.instructions_above_experience")
        viewBinding.btGotIt.text = LanguageUtil.getLanguageString("app_v2_2.got_it_1")
        // Sized by fractions: 0.829 for width and 0.72 for height.
        setWidthFraction(0.829f)
        setHeightFraction(0.72f)
    }

    override fun initData() {
    }

    override fun bindObserver() {
    }

    /**
     * bt_got_it is the only view given this listener, so every click that arrives here dismisses.
     */
    override fun onClick(v: View) {
      when(v.id) {
          R.id.bt_got_it -> {
              dismiss()
          }
      }
    }
}
