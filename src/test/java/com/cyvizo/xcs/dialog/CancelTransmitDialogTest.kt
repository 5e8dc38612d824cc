/*
 * Tests two dialog fragments in a bare AppCompat activity: that CancelTransmitDialog is sized and
 * its yes button calls the right callback and dismisses, and that both dialogs are closed rather
 * than shown again after the activity is recreated. The main looper is idled after showing,
 * clicking and recreating, since those fragment transactions only complete when it runs.
 */
package com.cyvizo.xcs.dialog

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.cyvizo.xcs.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CancelTransmitDialogTest {
    @Test
    fun yesDismissesAndReportsTheRightButton() {
        // setup() resumes the activity, so the dialog can be shown at once.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val clicks = mutableListOf<String>()
        // Each callback records its button, so the test can tell which one fired.
        val dialog = CancelTransmitDialog(object : BtnCallback {
            override fun onLeftBtnClick() { clicks.add("left") }
            override fun onRightBtnClick() { clicks.add("right") }
        })
        dialog.show(activity.supportFragmentManager, "cancel")
        shadowOf(Looper.getMainLooper()).idle()
        // Width is 0.8 of the screen, set by initView through BaseDialogFragment.
        assertEquals((activity.resources.displayMetrics.widthPixels * 0.8f).toInt(), dialog.dialog!!.window!!.attributes.width)
        // bt_yes is wired to the right button callback.
        dialog.dialog!!.findViewById<android.view.View>(R.id.bt_yes)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("right"), clicks)
        // No longer added means the click also dismissed the dialog.
        assertFalse(dialog.isAdded)
    }

    @Test
    fun dialogsTheSystemRecreatesCloseInsteadOfCrashing() {
        // The controller is kept so the same activity can be recreated later.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        CancelTransmitDialog(object : BtnCallback {
            override fun onLeftBtnClick() {}
            override fun onRightBtnClick() {}
        }).show(controller.get().supportFragmentManager, "cancel")
        CodeErrorDialog(object : CodeErrorDialog.CodeErrorBtnCallback {
            override fun onBtnClick() {}
            override fun onCloseClick() {}
        }).show(controller.get().supportFragmentManager, "codeError")
        shadowOf(Looper.getMainLooper()).idle()
        // a rotation: the fragment manager builds both again from their saved state
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // After recreation neither tag is in the fragment manager: both dialogs closed, and
        // recreating did not throw.
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("cancel"))
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("codeError"))
    }
}
