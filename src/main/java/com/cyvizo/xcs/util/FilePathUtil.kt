/*
 * Builds fixed directory paths: the system font folder, plus the fonts, pic and language folders
 * under the app root that FileUtil.getAppRootPth returns for XCSContext.applicationContext.
 */
package com.cyvizo.xcs.util

import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xlink.core.util.FileUtil

object FilePathUtil {

    fun getSystemFontsFilePath():String{
        return "/system/fonts"
    }

    fun getAppFontsFilePath():String{
        // The root is joined with a literal slash.
        return FileUtil.getAppRootPth(XCSContext.applicationContext)+"/fonts"
    }

    fun getAppPicFilePath():String{
        return FileUtil.getAppRootPth(XCSContext.applicationContext)+"/pic"
    }

    fun getAppLanguageJsonPath():String{
        return FileUtil.getAppRootPth(XCSContext.applicationContext)+"/language"
    }

}
