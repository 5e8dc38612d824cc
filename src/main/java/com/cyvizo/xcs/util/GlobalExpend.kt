/*
 * Extension helpers for a Context, Activity or Window: toasts that skip empty input, a
 * bottom-sheet menu for a web page, clipboard copy, opening a URL in an external app, and
 * fullscreen window flags. The menu labels come from LanguageUtil, so its language maps should be
 * loaded before showWebviewMore runs; otherwise each label falls back to an empty string.
 */
package com.cyvizo.xcs.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cyvizo.xcs.DeviceManager
import com.cyvizo.xcs.R

/**
 * Shows a long toast; null or empty text returns without showing anything.
 */
fun Context.showToast(msg: String?) {
    if (TextUtils.isEmpty(msg)) {
        return
    }
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}

/**
 * A resource id of 0 is taken as no message and skipped; any other id is resolved through the
 * resources, which throw for an id they do not know.
 */
fun Context.showToast(msgRes: Int) {
    if (msgRes == 0) {
        return
    }
    val msg  = this.resources.getString(msgRes)
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}

/**
 * Each menu row runs its callback and then dismisses the sheet, while Cancel only dismisses it;
 * rows missing from the layout are skipped by the null-safe calls.
 */
fun Activity.showWebviewMore(
    refresh: (() -> Unit), copyLink: (() -> Unit), openBrowser: (() -> Unit)
) {
    val dialog = BottomSheetDialog(this)
    dialog.setContentView(R.layout.layout_webview_bottom_more_info)

    // On screens where DeviceManager asks for scaling, it resizes the sheet's root before the
    // labels are set.
    if (DeviceManager.needScaleScreenSize()) {
        dialog.findViewById<ConstraintLayout>(R.id.container_root)?.let {
            DeviceManager.adjustActivityWidthIfTablet(it)
        }
    }

    val llRefresh = dialog.findViewById<LinearLayout>(R.id.ll_refresh)
    llRefresh?.let {
        val refreshText = it.findViewById<TextView>(R.id.refresh_text)
        refreshText.text = LanguageUtil.getLanguageString("app_v2_2.refresh")
    }
    val llCopyLink = dialog.findViewById<LinearLayout>(R.id.ll_copylink)
    llCopyLink?.let {
        val copyLinkText = it.findViewById<TextView>(R.id.copy_link_text)
        copyLinkText.text = LanguageUtil.getLanguageString("app_v2_2.copy_link")
    }
    val llOpenBrowser = dialog.findViewById<LinearLayout>(R.id.ll_browser)
    llOpenBrowser?.let {
        val openBrowserText = it.findViewById<TextView>(R.id.browser_text)
        openBrowserText.text = LanguageUtil.getLanguageString("app_v2_2.browser")
    }

    val tvCancel = dialog.findViewById<TextView>(R.id.tv_cancel)
    tvCancel?.let {
        it.text = LanguageUtil.getLanguageString("app_v2_2.cancel")
    }
    llRefresh?.setOnClickListener {
        refresh.invoke()
        dialog.dismiss()
    }
    llCopyLink?.setOnClickListener {
        copyLink.invoke()
        dialog.dismiss()
    }
    llOpenBrowser?.setOnClickListener {
        openBrowser.invoke()
        dialog.dismiss()
    }
    tvCancel?.setOnClickListener {
        dialog.dismiss()
    }

    dialog.show()
}

/**
 * If the clipboard service is missing, the call does nothing; the clip's label is always the fixed
 * "text".
 */
fun Context.copyToClipboard(content: String) {
    val clipboardManager = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
    val clip: ClipData = ClipData.newPlainText("text", content)
    clipboardManager?.setPrimaryClip(clip)
}

/**
 * A null url returns early through the elvis; the intent is started only when some activity
 * resolves it, so otherwise nothing happens.
 */
fun Context.openDefaultBrowser(url: String? = "") {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url ?: return))
    if (intent.resolveActivity(this.packageManager) != null) {
        startActivity(intent)
    }
}

/**
 * True when the fullscreen bit is set in the decor view's system UI visibility, whatever other
 * bits are set.
 */
fun Window.isFullScreen(): Boolean {
    return View.SYSTEM_UI_FLAG_FULLSCREEN and decorView.systemUiVisibility == View.SYSTEM_UI_FLAG_FULLSCREEN
}

/**
 * FLAG_FORCE_NOT_FULLSCREEN is cleared too, since it would keep the status bar shown;
 * exitFullScreen does the reverse pair.
 */
fun Window.setFullScreen() {
    addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
}

fun Window.exitFullScreen() {
    addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}
