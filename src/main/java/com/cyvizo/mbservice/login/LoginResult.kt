package com.cyvizo.mbservice.login

/**
 * A sign-in that succeeded: the provider, the client domain and the token it gave.
 */
data class SuccessResult(val type: LoginType, val domain: String?, val token: String?)

/**
 * A sign-in that failed: code 0 is a cancel, -1 an error of this code, else the provider's status
 * code.
 */
data class ErrorResult(val type: LoginType, val code: Int, val error: String?)
