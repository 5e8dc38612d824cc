/*
 * Each call builds a new ILogin for the given type, with no shared instances.
 */
package com.cyvizo.xcs.login

object LoginFactory {
    fun build(loginType: LoginType): ILogin {
        return when (loginType) {
            LoginType.GOOGLE -> GoogleLogin()
            LoginType.FACEBOOK -> FacebookLogin()
            LoginType.APPLE -> AppleLogin()
        }
    }
}
