/*
 * Registers the native services the web layer can call with the MiddleCenter in a single register
 * call, building each service type with the activity or callbacks it needs. None of the four host
 * callbacks is invoked here. openWebInApp goes to MBServiceXNativeType, and the other three go to
 * MBServiceXAppType.
 */
package com.cyvizo.xcs

import androidx.appcompat.app.AppCompatActivity

import com.cyvizo.mbmiddleware.MiddleCenter
import com.cyvizo.mbservice.ble.MBServiceBleType
import com.cyvizo.mbservice.cognitive.MBServiceCognitiveType
import com.cyvizo.mbservice.download.MBServiceDownloadType
import com.cyvizo.mbservice.file.MBServiceFileType
import com.cyvizo.mbservice.localservice.MBServiceLocalServiceType
import com.cyvizo.mbservice.native_.MBServiceNativeType
import com.cyvizo.mbservice.permission.MBServicePermissionType
import com.cyvizo.mbservice.upload.MBServiceUploadType

/**
 * Declared as an extension on MiddleCenter, so it runs on an existing center; each call builds a
 * fresh set of type instances.
 */
fun MiddleCenter.registerMbService(
    activity: AppCompatActivity,
    openWebInApp: (String) -> Unit,
    notifyCurrentWebPathChange: (String) -> Unit,
    reloadWebView: () -> Unit,
    startLocalService: () -> Unit
) {
    // The first ten types are built with no arguments. The rest take the activity, and two of
    // those also take host callbacks.
    register(
        mutableListOf(
            MBServiceFileType(),
            MBServiceBleType(),
            MBServicePermissionType(),
            MBServiceDownloadType(),
            MBServiceCognitiveType(),
            MBServiceNativeType(),
            MBServiceLocalServiceType(),
            MBServiceUploadType(),
            DatabaseServiceType(),
            AdServiceType(),
            MBServiceXNetType(activity),
            MBServiceOSType(activity),
            MBServiceXPingType(activity),
            MBServiceXFontType(activity),
            MBServiceXWifiType(activity),
            MBServiceXWASMType(activity),
            MBServiceXPermissionType(activity),
            MBServiceXImageType(activity),
            MBServiceXFileType(activity),
            MBServiceXAppType(
                activity,
                notifyCurrentWebPathChange,
                reloadWebView,
                startLocalService
            ),
            MBServiceXNativeType(activity, openWebInApp),
            MBServiceMaterialType(activity),
            MBServiceBluetoothType(activity),
            MBServiceBluetoothCommonType(activity),
            MbServiceLinkOrderDataBaseType(activity),
            MbServiceC10sType(activity),
            MbLogType(activity),
            MbServiceProcessType(activity)

        )
    )
}
