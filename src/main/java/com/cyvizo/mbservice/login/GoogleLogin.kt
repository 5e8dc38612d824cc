/*
 * Runs the Google sign-in flow and turns its outcome into the success or failure callbacks
 * supplied through registerLoginEvent. startLogin launches the sign-in activity and keeps a weak
 * reference to the calling activity. The host forwards activity results to onActivityResult, which
 * passes a matching result to handleSignInResult. That method extracts the account, fetches an
 * OAuth access token off the main thread and reports it, or maps errors to ErrorResult.
 * registerLoginEvent must run before any result arrives, because both callbacks are lateinit.
 */
package com.cyvizo.mbservice.login

import android.accounts.Account
import android.app.Activity.RESULT_CANCELED
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.xcs.R
import com.google.android.gms.auth.GoogleAuthException
import java.io.IOException
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GoogleLogin : ILogin, IActivityResult {

    /**
     * Set only by registerLoginEvent; invoking either callback before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onLoginSuccess: (SuccessResult) -> Unit
    private lateinit var onLoginFail: (ErrorResult) -> Unit

    override fun registerLoginEvent(
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit
    ) {
        this.onLoginSuccess = onLoginSuccess
        this.onLoginFail = onLoginFail
    }

    /**
     * Held weakly so a pending login does not keep the activity alive; if the activity has been
     * collected when the result arrives, the result is dropped without a callback.
     */
    private lateinit var activityRef: WeakReference<AppCompatActivity>

    private fun handleSignInResult(activity: AppCompatActivity, data: Intent?) {
        val completedTask = GoogleSignIn.getSignedInAccountFromIntent(data)

        try {
            // getResult throws ApiException when the sign-in task failed, and the outer catch maps
            // that exception to a status-specific outcome.
            val account = completedTask.getResult(ApiException::class.java).account
            if (account != null) {
                // Tied to the activity's lifecycle, so destroying the activity cancels the token
                // fetch and neither callback fires.
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    // Network or auth errors while fetching the token report failure with code -1
                    // and end the coroutine.
                    val accessToken = try {
                        getAccessToken(activity, account)
                    } catch (e: IOException) {
                        onLoginFail.invoke(ErrorResult(LoginType.GOOGLE, -1, e.toString()))
                        return@launch
                    } catch (e: GoogleAuthException) {
                        onLoginFail.invoke(ErrorResult(LoginType.GOOGLE, -1, e.toString()))
                        return@launch
                    }


                    // Reports the fixed client id string together with the token fetched for the
                    // signed-in account.
                    onLoginSuccess.invoke(
                        SuccessResult(
                            LoginType.GOOGLE,
                            "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com",
                            accessToken
                        )
                    )
                }
            } else {
                onLoginFail.invoke(
                    ErrorResult(
                        LoginType.GOOGLE,
                        -1,
                        "account is null"
                    )
                )
            }

        } catch (e: ApiException) {
            // Cancellation is reported with code 0, which sets it apart from the -1 used for local
            // failures and from raw status codes.
            if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                onLoginFail.invoke(ErrorResult(LoginType.GOOGLE, 0, "login cancel"))
            } else if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_FAILED) {
                // Google play is NOT available, if this error happens
                Toast.makeText(
                    activity,
                    activity.getString(R.string.google_play_not_available),
                    Toast.LENGTH_SHORT
                ).show()

            } else {
                // Any other status passes its raw code and status text through to the caller.
                onLoginFail.invoke(
                    ErrorResult(
                        LoginType.GOOGLE,
                        e.statusCode,
                        e.status.toString()
                    )
                )
            }
        }
    }

    /**
     * getToken blocks on network I/O, so it runs on the IO dispatcher; the scope string asks for
     * email and profile access.
     */
    private suspend fun getAccessToken(activity: AppCompatActivity, account: Account): String =
        withContext(Dispatchers.IO) {
            return@withContext GoogleAuthUtil.getToken(activity, account, "oauth2:email profile")
        }

    override fun startLogin(activity: AppCompatActivity) {
        // Adds an ID token for the server client id, plus the user's id and email, on top of the
        // default sign-in options.
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestId()
                .requestEmail()
                .build()
        val mGoogleSignInClient = GoogleSignIn.getClient(activity, gso)
        val signInIntent: Intent = mGoogleSignInClient.signInIntent
        // This request code must match the one checked in onActivityResult.
        activity.startActivityForResult(signInIntent, 10001)
        // onActivityResult reads this reference only for the matching request code, so it must be
        // set before such a result arrives.
        activityRef = WeakReference(activity)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // LoginHelper forwards every result to each registered login, so other request codes are
        // ignored here, and cancelled results are not passed on.
        if (requestCode == 10001 && resultCode != RESULT_CANCELED) {
            activityRef.get()?.let {
                handleSignInResult(it, data)
            }
        }
    }
}
