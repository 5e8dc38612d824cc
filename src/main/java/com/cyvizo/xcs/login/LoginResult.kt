package com.cyvizo.xcs.login

/**
 * A sign-in that succeeded: the provider, the client id (or domain) the token belongs to, and the
 * token.
 */
data class SuccessResult(val type: LoginType, val clientIdOrDomain: String, val token: String)

/**
 * A sign-in that failed: code 0 is a cancel, -1 an error of this app, else the provider's status
 * code.
 */
data class ErrorResult(val type: LoginType, val errorCode: Int, val errorMessage: String)
