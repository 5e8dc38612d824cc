/*
 * Tracks open activities through application lifecycle callbacks and uses that list to close the
 * app. Activities join the list when created and leave it when destroyed. exitApp finishes them
 * and then kills the process.
 */
package com.cyvizo.xcs.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Process

/**
 * Keeps the app's open activities, so the app can be closed as a whole.
 */
object ActivityHelper {
    /**
     * Filled only once registerCallbacks has run; without it, exitApp finishes nothing before
     * killing the process.
     */
    private val activities = mutableListOf<Activity>()

    fun registerCallbacks(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(activity)
            }

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }
        })
    }

    /**
     * Finishes every open activity, then ends the process.
     */
    fun exitApp() {
        // Loops over a copy because onActivityDestroyed also removes entries from activities.
        activities.toList().forEach { it.finish() }
        activities.clear()
        Process.killProcess(Process.myPid())
    }
}
