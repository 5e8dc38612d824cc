/*
 * Keeps one process-wide registry from LoginType to a registered ILogin. registerLogin must run
 * before startLogin for the same type.
 */
package com.cyvizo.xcs.login

import androidx.appcompat.app.AppCompatActivity

class LoginHelper {
    companion object {
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            LoginHelper()
        }
    }

    private val loginMap by lazy {
        mutableMapOf<LoginType, ILogin>()
    }

    @Synchronized
    fun registerLogin(
        activity: AppCompatActivity,
        loginTypes: Array<LoginType>,
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit = {}
    ) {
        loginTypes.forEach {
            // Registering a type again replaces its previous provider and callbacks.
            loginMap[it] = LoginFactory.build(it).apply {
                //注册登录回调
                this.registerLoginEvent(activity, onLoginSuccess, onLoginFail)
            }
        }
    }

    @Synchronized
    fun startLogin(type: LoginType, activity: AppCompatActivity) {
        // An unregistered type throws IllegalArgumentException.
        this.loginMap[type]?.startLogin(activity) ?: throw IllegalArgumentException("Login type $type is not registered")
    }
}
