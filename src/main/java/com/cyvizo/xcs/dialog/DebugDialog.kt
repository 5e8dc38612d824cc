/*
 * A debug dialog with a close button and one switch. The switch turns the device's status bar,
 * navigation bar, gesture bar and status-bar dragging on or off together through SmdtManagerNew.
 * initView registers the listeners and initData fetches the manager, which the switch handler
 * needs.
 */
package com.cyvizo.xcs.dialog

import android.app.smdt.SmdtManagerNew
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.lifecycle.ViewModelProvider
import com.cyvizo.xcs.base.BaseDialogFragment
import com.cyvizo.xcs.base.BaseViewModel
import com.cyvizo.xcs.databinding.DialogDebugBinding

class DebugDialog : BaseDialogFragment<DialogDebugBinding, BaseViewModel>(), CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    companion object {
        const val TAG = "DebugDialog"
    }

    /**
     * Assigned only in initData. A switch change before that throws
     * UninitializedPropertyAccessException, because onCheckedChanged reads this field directly.
     */
    lateinit var smdtManagerNew: SmdtManagerNew
    override fun getViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogDebugBinding {
        return DialogDebugBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        viewBinding.swStatusBar.setOnCheckedChangeListener(this)
        viewBinding.btClose.setOnClickListener(this)
    }

    override fun initData() {
        smdtManagerNew = SmdtManagerNew.getInstance(requireContext())
    }

    override fun bindObserver() {
    }

    /**
     * Each of the four calls gets the same isChecked value, so checking passes true to all four
     * and unchecking passes false. Only the switch's id is handled.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when(buttonView.id) {
            // Show or hide all system bars on the device together
            viewBinding.swStatusBar.id -> {
                smdtManagerNew.disp_setStatusBar(isChecked)
                smdtManagerNew.disp_setNavigationBar(isChecked)
                smdtManagerNew.disp_setGestureBar(isChecked)
                smdtManagerNew.disp_setStatusBarDrag(isChecked)
            }
        }
    }

    /**
     * v may be null. A null id matches no branch, so nothing happens.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            viewBinding.btClose.id -> {
                dismiss()
            }
        }
    }

}
