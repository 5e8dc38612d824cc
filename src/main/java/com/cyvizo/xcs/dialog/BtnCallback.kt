package com.cyvizo.xcs.dialog

/**
 * The two buttons of a confirmation dialog: left (no / cancel) and right (yes / confirm).
 */
interface BtnCallback {
    fun onLeftBtnClick()

    fun onRightBtnClick()
}
