/*
 * Runs Google sign-in for an activity and reports either a SuccessResult carrying an OAuth access
 * token or an ErrorResult. registerLoginEvent must run first, because it registers the result
 * callback and builds the sign-in client that startLogin needs. The returned intent goes to
 * handleSignInResult, which extracts the account and fetches the token on the IO dispatcher before
 * calling back on the main thread.
 */
package com.cyvizo.xcs.login

import android.accounts.Account
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GoogleLogin : ILogin {
    private var googleSignInClient: GoogleSignInClient? = null
    private var activityResultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Call this before the activity reaches STARTED, since registerForActivityResult throws after
     * that point; onCreate is the usual place.
     */
    override fun registerLoginEvent(
        activity: AppCompatActivity,
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit
    ) {
        // 创建 ActivityResultLauncher
        this.activityResultLauncher =
            activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                handleSignInResult(
                    activity,
                    result.data,
                    onLoginSuccess,
                    onLoginFail
                )
            }
        // 初始化 Google Sign-In 配置
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(LoginConfig.Google.SERVER_CLIENT_ID)
            .requestId()
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(activity, gso)
    }


    private fun handleSignInResult(
        activity: AppCompatActivity,
        data: Intent?,
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit
    ) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            // getResult throws ApiException when sign-in fails; a successful result can still have
            // a null account, which is reported with code -1.
            val account = task.getResult(ApiException::class.java)
                .account
            if (account == null) {
                onLoginFail(ErrorResult(LoginType.GOOGLE, -1, "account is null"))
                return
            }
            // Launching in the activity's lifecycleScope cancels the pending token request if the
            // activity is destroyed.
            activity.lifecycleScope.launch(Dispatchers.Main) {
                val token = try {
                    getAccessToken(
                        activity,
                        account
                    )
                } catch (e: CancellationException) {
                    // Rethrowing cancellation lets the coroutine stop normally instead of
                    // reporting it as a login failure.
                    throw e
                } catch (e: Exception) {
                    onLoginFail(ErrorResult(LoginType.GOOGLE, -1, e.toString()))
                    return@launch
                }
                // Success carries the Android app client id, not the server client id that was
                // used to request the id token.
                onLoginSuccess(SuccessResult(LoginType.GOOGLE, LoginConfig.Google.CLIENT_ID, token))
            }
        } catch (e: ApiException) {
            // Status 12501 is reported as code 0 with the message "login cancel"; every other
            // status is passed through with its own code.
            if (e.statusCode == 12501) {
                onLoginFail(ErrorResult(LoginType.GOOGLE, 0, "login cancel"))
            } else {
                onLoginFail(ErrorResult(LoginType.GOOGLE, e.statusCode, e.status.toString()))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    // 在子线程获取 accessToken
    private suspend fun getAccessToken(activity: AppCompatActivity, account: Account): String {
        // getToken blocks, and any exception it throws propagates to the caller, which reports it
        // with code -1.
        return withContext(Dispatchers.IO) {
            GoogleAuthUtil.getToken(activity, account, "oauth2:email profile")
        }
    }


    override fun startLogin(activity: AppCompatActivity) {
        // Does nothing if registerLoginEvent has not been called yet.
        if (this.activityResultLauncher != null && this.googleSignInClient != null) {
            val signInIntent = googleSignInClient!!.signInIntent
            this.activityResultLauncher!!.launch(signInIntent)
        }
    }

}
