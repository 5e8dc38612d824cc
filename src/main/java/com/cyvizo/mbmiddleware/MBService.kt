package com.cyvizo.mbmiddleware

import android.app.Activity
import android.content.Intent

/**
 * A named native service the page calls. process answers through callback, or through delegate
 * for replies and events that come later.
 */
interface MBService {
    val delegate: MBResponseDelegate

    fun process(activity: Activity, request: Request, callback: (Response) -> Unit)
}

/**
 * Registers a service under name; getService builds it for the host's delegate.
 */
interface MBServiceType {
    val name: String

    fun getService(delegate: MBResponseDelegate): MBService
}

/**
 * The host page: replies and events reach the page through it.
 */
interface MBResponseDelegate {
    fun response(response: WebResponse)

    fun send(event: MBEvent)
}

/**
 * Services that take activity results, fanned out by MiddleCenter.onCallback.
 */
interface IActivityResult {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}

/**
 * Services that take permission results, fanned out by MiddleCenter.onCallback.
 */
interface IPermissionsResult {
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
}
