/*
 * A fixed-size Wi-Fi-disconnected prompt with one button that opens the system Wi-Fi settings and
 * then closes the dialog. Its logic matches WifiDisconnectDialog. It differs only in the layout
 * binding it inflates.
 */
package com.cyvizo.xcs.dialog

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.cyvizo.xcs.R
import com.cyvizo.xcs.base.BaseDialogFragment
import com.cyvizo.xcs.base.BaseViewModel
import com.cyvizo.xcs.databinding.DialogWifiDisconnectDarkBinding
import com.cyvizo.xcs.util.DensityUtil

class WifiDisconnectDarkDialog :
    BaseDialogFragment<DialogWifiDisconnectDarkBinding, BaseViewModel>(), View.OnClickListener {

    override fun getViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogWifiDisconnectDarkBinding {
        return DialogWifiDisconnectDarkBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        // Fixed at 622 by 440 dp, each converted to pixels through DensityUtil.
        setWidth(DensityUtil.dp2px(context, 622f))
        setHeight(DensityUtil.dp2px(context, 440f))
        viewBinding.btGoConnect.setOnClickListener(this)
    }

    override fun initData() {

    }

    override fun bindObserver() {

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bt_go_connect -> {
                // The action string is the platform Wi-Fi settings action. If context is null
                // because the fragment is detached, no screen opens, but the dialog is still
                // dismissed.
                context?.startActivity(Intent("android.settings.WIFI_SETTINGS"))
                // Allows state loss because the host may already have saved its state once the
                // settings screen starts.
                dismissAllowingStateLoss()
            }
        }
    }
}
