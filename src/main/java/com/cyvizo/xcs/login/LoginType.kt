/*
 * Sign-in providers that SuccessResult and ErrorResult record as their type.
 */
package com.cyvizo.xcs.login

enum class LoginType {
    GOOGLE,
    FACEBOOK,
    APPLE
}
