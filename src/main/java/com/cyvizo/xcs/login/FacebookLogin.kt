/*
 * Connects Facebook's LoginManager to the ILogin success and failure callbacks. registerLoginEvent
 * must run before startLogin because it creates the lateinit callbackManager that startLogin
 * passes on. It must also run while the activity can still register for activity results. Results
 * from the login screen are fed into callbackManager, which dispatches them to the
 * FacebookCallback. That callback maps success to the app ID and token, cancel to code 0, and
 * errors to code -1.
 */
package com.cyvizo.xcs.login

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class FacebookLogin: ILogin {

    private lateinit var  callbackManager: CallbackManager
    override fun registerLoginEvent(
        activity: AppCompatActivity,
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit
    ) {
        callbackManager = CallbackManager.Factory.create()
        registerFacebookCallback(onLoginSuccess, onLoginFail)
        registerActivityResultCallback(activity)
    }

    private fun registerFacebookCallback(
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit
    ) {
        LoginManager
            .getInstance()
            .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    // Success carries the token's application ID and the access token string.
                    onLoginSuccess(SuccessResult(
                        LoginType.FACEBOOK,
                        result.accessToken.applicationId,
                        result.accessToken.token
                        )
                    )
                }
                override fun onCancel() {
                    onLoginFail(ErrorResult(LoginType.FACEBOOK, 0, "login cancel"))
                }

                override fun onError(error: FacebookException) {
                    // The error message is the exception's toString text, so it includes its class
                    // name.
                    onLoginFail(ErrorResult(LoginType.FACEBOOK, -1, error.toString()))
                }
            })
    }

    private fun registerActivityResultCallback(activity: AppCompatActivity) {
        // androidx requires this registration before the activity reaches STARTED, or it throws.
        // Each result is forwarded under Facebook's login request code so that callbackManager
        // routes it to the login callback registered above.
        @Suppress("DEPRECATION")
        activity.registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                callbackManager.onActivityResult(
                    CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                    result.resultCode,
                    result.data
                )
            }
    }

    override fun startLogin(activity: AppCompatActivity) {
        // These are the read permissions requested at every login. The activity's result registry
        // carries the answer back into callbackManager.
        val permissions = mutableListOf("user_photos", "email","user_birthday", "public_profile")
        LoginManager.getInstance().logInWithReadPermissions(activity, callbackManager, permissions)
    }
}
