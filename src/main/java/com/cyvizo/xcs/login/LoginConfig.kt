/*
 * Holds compile-time constants for sign-in: client ids for Google, plus the authorize endpoint,
 * scopes, client id and redirect target for Apple.
 */
package com.cyvizo.xcs.login

object LoginConfig {

    object Google {
        /**Google Android App 的 client_id */
        const val CLIENT_ID =
            "<GOOGLE_ANDROID_CLIENT_ID>.apps.googleusercontent.com"

        /**服务器端使用的 client_id */
        const val SERVER_CLIENT_ID =
            "<GOOGLE_SERVER_CLIENT_ID>.apps.googleusercontent.com"
    }

    /**
     * These values are not used by GoogleLogin.
     */
    object Apple {
        const val AUTH_URL = "https://appleid.apple.com/auth/authorize"
        const val SCOPE = "name email"
        const val CLIENT_ID = "passport-api.example"
        const val REDIRECT_URI = "https://passport-api.example/v1/oauth/apple/callback"
    }

}
