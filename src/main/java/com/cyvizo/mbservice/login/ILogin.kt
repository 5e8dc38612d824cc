/*
 * Contract for login providers: register result callbacks, then start a login from an activity.
 */
package com.cyvizo.mbservice.login

import androidx.appcompat.app.AppCompatActivity

interface ILogin {
    fun registerLoginEvent(
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit = {}
    )

    fun startLogin(activity: AppCompatActivity)
}
