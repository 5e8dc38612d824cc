package com.cyvizo.xcs.login

import androidx.appcompat.app.AppCompatActivity

/**
 * Register once per activity, then call startLogin on demand. By default a failure is ignored.
 */
interface ILogin {

    /**
     * 注册登录事件
     * @param activity 当前 Activity
     * @param onLoginSuccess 登录成功回调
     * @param onLoginFail 登录失败回调
     */
    fun registerLoginEvent(
        activity: AppCompatActivity,
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit = {}
    )

    /**
     * 主动调起登录
     */
    fun startLogin(activity: AppCompatActivity)
}
