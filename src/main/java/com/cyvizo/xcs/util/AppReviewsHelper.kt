/*
 * Wraps the Play In-App Review API. A lazily created ReviewManager requests review info, and both
 * public methods consume that task. isAllowReviews reports through a callback whether the request
 * succeeded and a reflectively read flag on ReviewInfo is false. showAppReviews launches the
 * review flow on the given activity and only logs the outcome.
 */
package com.cyvizo.xcs.util

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xcs.logging.XCSLog

object AppReviewsHelper {
    private const val TAG = "AppReviewsHelper"

    /**
     * 可用性检查结果的回调
     * @param checkResult 检查结果
     * true: 可用且可以显示应用评论弹框
     * false: 未初始化、不可用或者不能显示应用评论弹框
     */
    fun isAllowReviews(checkResult: (Boolean) -> Unit) {
        // The && short-circuits, so task.result is read only for a successful task.
        getReviewInfo { task ->
            checkResult(task.isSuccessful && task.result.invokeZzb().not())
        }
    }

    /**
     * 显示应用评论弹框
     * 注意：**只能在页面可见园区显示弹框**
     * activity为用于拉起弹框的Activity
     */
    fun showAppReviews(activity: Activity) {
        getReviewInfo { task ->
            if (task.isSuccessful) {
                XCSLog.e(TAG, "支持Google评分弹窗")
                reviewManager?.launchReviewFlow(activity, task.result)?.addOnCompleteListener { launchTask ->
                    if (launchTask.isSuccessful) {
                        XCSLog.e(TAG, "成功拉起评分弹窗")
                    } else {
                        launchTask.exception?.let {
                            XCSLog.e(TAG, "Failed to launch review flow , err -> ${it.message}")
                        }
                    }
                }
            } else {
                XCSLog.e(TAG, "不支持Google评分弹窗")
            }
        }
    }

    /**
     * 获取应用评论弹框初始信息
     * @param handle 初始信息的处理函数
     */
    private fun getReviewInfo(handle: (Task<ReviewInfo>) -> Unit) {
        // With no ReviewManager, the method returns without invoking handle, so neither public
        // method calls back or logs.
        val reviewFlowTask = reviewManager?.requestReviewFlow() ?: return
        reviewFlowTask.addOnCompleteListener { task ->
            handle(task)
        }
    }

    /**
     * lazy caches the first result, so if applicationContext is null on first use, the manager
     * stays null for the life of the process.
     */
    private val reviewManager: ReviewManager? by lazy {
        XCSContext.applicationContext?.let {
            ReviewManagerFactory.create(it)
        }
    }

    /**
     * Calls the declared method zzb on ReviewInfo through reflection; a result that is not a
     * Boolean counts as false.
     */
    private fun ReviewInfo?.invokeZzb() =
        ReviewInfo::class.java.getDeclaredMethod("zzb").also { it.isAccessible = true }
            .invoke(this) as? Boolean ?: false
}
