/*
 * Process-wide registry that holds one login provider per LoginType. registerLogin builds the
 * providers and wires their callbacks. startLogin dispatches to the registered provider, and
 * onActivityResult fans activity results out to the providers that accept them.
 */
package com.cyvizo.mbservice.login

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.cyvizo.mbmiddleware.IActivityResult

class LoginHelper {
    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { LoginHelper() }
    }

    /**
     * Registering a type again replaces its earlier provider and callbacks.
     */
    private val loginMap: MutableMap<LoginType, ILogin> by lazy { mutableMapOf() }

    @Synchronized
    fun registerLogin(
        loginTypes: Array<LoginType>,
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit = {}
    ) {
        loginTypes.forEach {
            LoginFactory.build(it).let { login ->
                login.registerLoginEvent(onLoginSuccess, onLoginFail)
                loginMap[it] = login
            }
        }
    }

    @Synchronized
    fun startLogin(
        type: LoginType,
        activity: AppCompatActivity
    ) {
        // Throws IllegalArgumentException for a type never passed to registerLogin.
        loginMap[type].let { login ->
            require(login != null) { "Login type $type is not registered" }
            login.startLogin(activity)
        }
    }

    /**
     * Each result reaches every provider that implements IActivityResult, and each provider
     * filters by its own request code.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (entry in loginMap.entries) {
            val value = entry.value
            if (value is IActivityResult) {
                value.onActivityResult(requestCode, resultCode, data)
            }
        }
    }
}
