/*
 * Screensaver settings: images shown at an interval, plus an optional custom button's text,
 * colour, action type and corner radius.
 */
package com.cyvizo.xcs.fragment

data class ScreenSaverInfo(
    val imageList: List<String>,
    val appImageInterval: Int,
    val customizeBtnText: String,
    var themeColor: String = "#0050f4",
    val showCustomizeBtn: Boolean = false, //是否展示"自定义按钮"
    val ctaType: String = "", //action类型
    val componentRadius: Float = 0f, //控件的圆角
)
