package com.cyvizo.xcs.util

/**
 * 字体信息数据类
 */
data class FontInfo(
    /** 字体文件路径 */
    val filePath: String = "",
    /** 字体文件名 */
    val fontName: String = "",
    /** 版权信息 */
    val copyright: String? = null,
    /** 字体族 */
    val fontFamily: String? = null,
    /** 字体子族 */
    val fontSubfamily: String? = null,
    /** 唯一标识符 */
    val uniqueIdentifier: String? = null,
    /** 字体全名 */
    val fullName: String? = null,
    /** 版本 */
    val version: String? = null,
    /** PostScript 名称 */
    val postScriptName: String? = null,
    /** 商标 */
    val trademark: String? = null,
    /** 制造商 */
    val manufacturer: String? = null,
    /** 设计者 */
    val designer: String? = null,
    /** 描述 */
    val description: String? = null,
    /** 厂商 URL */
    val vendorURL: String? = null,
    /** 设计者 URL */
    val designerURL: String? = null,
    /** 许可证描述 */
    val licenseDescription: String? = null,
    /** 许可证 URL */
    val licenseURL: String? = null,
    /** 字体集名称 */
    val typographicFamily: String? = null,
    /** 排版字体子族 */
    val typographicSubfamily: String? = null,
    /** 兼容字体全名 */
    val compatibleFullName: String? = null,
    /** 样本文本 */
    val sampleText: String? = null,
    /** CID 数据 */
    val postScriptCID: String? = null,
    /** WWS 字体族 */
    val wws_Family: String? = null,
    /** WWS 子族 */
    val wws_Subfamily: String? = null,
    /** 浅色背景调色板 */
    val lightBackgroundPalette: String? = null,
    /** 深色背景调色板 */
    val darkBackgroundPalette: String? = null,
    /** 变体 PostScript 名称前缀 */
    val variationsPostScriptPrefix: String? = null,
    /** 标准字体族 */
    val standardFontFamily: String? = null
) {
    /** 获取显示名称（优先使用 fontFamily，其次 fullName，最后 fileName） */
    val displayName: String
        get() = fontFamily ?: fullName ?: fontName

    /** 转换为 Map（不含 filePath，附带 displayName） */
    fun toMap(): Map<String, Any?> = mapOf(
        "fileName" to fontName,
        "copyright" to copyright,
        "fontFamily" to fontFamily,
        "fontSubfamily" to fontSubfamily,
        "uniqueIdentifier" to uniqueIdentifier,
        "fullName" to fullName,
        "version" to version,
        "postScriptName" to postScriptName,
        "trademark" to trademark,
        "manufacturer" to manufacturer,
        "designer" to designer,
        "description" to description,
        "vendorURL" to vendorURL,
        "designerURL" to designerURL,
        "licenseDescription" to licenseDescription,
        "licenseURL" to licenseURL,
        "typographicFamily" to typographicFamily,
        "typographicSubfamily" to typographicSubfamily,
        "compatibleFullName" to compatibleFullName,
        "sampleText" to sampleText,
        "postScriptCID" to postScriptCID,
        "wws_Family" to wws_Family,
        "wws_Subfamily" to wws_Subfamily,
        "lightBackgroundPalette" to lightBackgroundPalette,
        "darkBackgroundPalette" to darkBackgroundPalette,
        "variationsPostScriptPrefix" to variationsPostScriptPrefix,
        "standardFontFamily" to standardFontFamily,
        "displayName" to displayName
    )
}
