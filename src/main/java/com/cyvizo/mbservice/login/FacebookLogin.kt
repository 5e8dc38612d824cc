/*
 * Wraps the Facebook SDK login. registerLoginEvent creates a CallbackManager and binds it to
 * LoginManager with a callback that maps success, cancel and error onto the shared SuccessResult
 * and ErrorResult callbacks. startLogin launches the SDK login, and the host must forward activity
 * results to onActivityResult, which passes only the SDK login request code to the
 * CallbackManager. registerLoginEvent must run first, because callbackManager is lateinit.
 */
package com.cyvizo.mbservice.login

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.cyvizo.mbmiddleware.IActivityResult

class FacebookLogin : ILogin, IActivityResult {

    private lateinit var callbackManager: CallbackManager

    override fun registerLoginEvent(
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit
    ) {
        callbackManager = CallbackManager.Factory.create()
        registerFacebookCallback(onLoginSuccess, onLoginFail)
    }

    private fun registerFacebookCallback(
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit
    ) {
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                // domain carries the access token's application id, and token carries the access
                // token string.
                onLoginSuccess.invoke(SuccessResult(LoginType.FACEBOOK, domain = result.accessToken.applicationId, token = result.accessToken.token))
            }

            override fun onCancel() {
                onLoginFail.invoke(ErrorResult(LoginType.FACEBOOK, code = 0, error = "login cancel"))
            }

            override fun onError(error: FacebookException) {
                // Cancel is reported as code 0 and errors as code -1, the same codes AppleLogin
                // uses.
                onLoginFail.invoke(ErrorResult(LoginType.FACEBOOK, code = -1, error = error.toString()))
            }
        })
    }

    override fun startLogin(activity: AppCompatActivity) {
        val permission = mutableListOf("user_photos", "email", "user_birthday", "public_profile")
        LoginManager.getInstance().logInWithReadPermissions(activity, permission)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes are ignored, so results meant for other features are not handed to
        // the SDK.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

}
