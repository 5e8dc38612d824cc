/*
 * Creates a fresh provider per LoginType; the exhaustive when needs a branch for each new type.
 */
package com.cyvizo.mbservice.login

object LoginFactory {
    fun build(loginType: LoginType): ILogin {
        return when (loginType) {
            LoginType.GOOGLE -> GoogleLogin()
            LoginType.FACEBOOK -> FacebookLogin()
            LoginType.APPLE -> AppleLogin()
        }
    }
}
