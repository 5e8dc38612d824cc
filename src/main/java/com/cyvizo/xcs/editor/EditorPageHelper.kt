/*
 * Opens the editor screen and starts its service from a given activity; each helper builds an
 * explicit intent and starts it at once.
 */
package com.cyvizo.xcs.editor

import android.app.Activity
import android.content.Intent
import com.cyvizo.xcs.logging.XCSLog

object EditorPageHelper {
    var isShowEditor = false

    fun showEditorActivity(act: Activity, type: Int) {
        // A failed launch is only logged, so callers get no error back.
        try {
            val intent = Intent(act, EditorActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NO_ANIMATION or
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                )
                putExtra("type", type)
            }
            act.startActivity(intent)

        } catch (e: Exception) {
            XCSLog.e("NewMainActivity", "预启动EditorActivity失败", e)
        }
    }

    fun startEditorService(act: Activity){
        val intent = Intent(act, EditorService::class.java)
        act.startService(intent)
    }

    fun startEditorActivity(act: Activity){
        val intent = Intent(act, EditorActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intent.putExtra("type", 1)
        act.startActivity(intent)
        // Passing zero for both animations suppresses the transition, matching the no-animation
        // flag set above.
        act.overridePendingTransition(0, 0)
    }
}
