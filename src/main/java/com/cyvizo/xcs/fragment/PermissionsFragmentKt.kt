@file:JvmName("PermissionsFragmentKt")

package com.cyvizo.xcs.fragment

import android.Manifest

/**
 * Both the request and hasPermissions read this array, so adding an entry makes that permission
 * mandatory.
 */
val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA)
