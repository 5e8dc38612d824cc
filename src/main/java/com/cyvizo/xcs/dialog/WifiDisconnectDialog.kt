/*
 * A Wi-Fi-disconnected prompt sized at 622 by 440 dp. Its only button sends the user to the system
 * Wi-Fi settings screen and dismisses the dialog. No callback is taken, so the caller learns
 * nothing about the click.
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
import com.cyvizo.xcs.databinding.DialogWifiDisconnectBinding
import com.cyvizo.xcs.util.DensityUtil

class WifiDisconnectDialog : BaseDialogFragment<DialogWifiDisconnectBinding, BaseViewModel>(), View.OnClickListener {
    override fun getViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogWifiDisconnectBinding {
        return DialogWifiDisconnectBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        setWidth(DensityUtil.dp2px(context, 622f))
        setHeight(DensityUtil.dp2px(context, 440f))
        viewBinding.btGoConnect.setOnClickListener(this)
    }

    override fun initData() {
    }

    override fun bindObserver() {
    }

    /**
     * Starts settings before dismissing. dismissAllowingStateLoss keeps the close from failing if
     * the host has saved its state once the new screen is in front. A null context skips the
     * launch but still dismisses.
     */
    override fun onClick(v: View) {
        when(v.id) {
            R.id.bt_go_connect -> {
                context?.startActivity(Intent("android.settings.WIFI_SETTINGS"))
                dismissAllowingStateLoss()
            }
        }
    }
}
