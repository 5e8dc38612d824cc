package com.cyvizo.xcs

import com.cyvizo.xcs.login.ErrorResult
import com.cyvizo.xcs.login.SuccessResult

/**
 * Implemented by page services that wait for a sign-in; the hosting screen finds them through
 * MiddleCenter.onCallback by the method names loginSuccess / loginError.
 */
interface ILoginResult {
    fun loginSuccess(successResult: SuccessResult)

    fun loginError(errorResult: ErrorResult)
}
