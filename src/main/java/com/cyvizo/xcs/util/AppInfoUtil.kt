/*
 * Reads this app's version name and code from its own PackageInfo; a missing version name becomes
 * an empty string.
 */
package com.cyvizo.xcs.util

import android.content.Context
import android.content.pm.PackageInfo

object AppInfoUtil {
    private fun packageInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    fun getVersionName(context: Context): String = packageInfo(context).versionName ?: ""

    fun getVersionCode(context: Context): Long = packageInfo(context).longVersionCode
}
