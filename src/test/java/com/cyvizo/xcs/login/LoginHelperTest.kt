/*
 * Checks that LoginHelper refuses a provider the screen did not register: only GOOGLE is
 * registered, so starting FACEBOOK must throw IllegalArgumentException.
 */
package com.cyvizo.xcs.login

import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LoginHelperTest {

    /** Only the providers the screen registered can start; the app registers Google and Apple. */
    @Test(expected = IllegalArgumentException::class)
    fun aProviderNobodyRegisteredIsRefused() {
        // Registration happens while the activity is only created; start and resume come after, in
        // the startLogin call.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        LoginHelper.instance.registerLogin(controller.get(), arrayOf(LoginType.GOOGLE), {}, {})
        LoginHelper.instance.startLogin(LoginType.FACEBOOK, controller.start().resume().get())
    }
}
