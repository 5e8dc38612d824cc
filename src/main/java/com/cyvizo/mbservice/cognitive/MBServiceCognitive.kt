/*
 * Serves middleware requests by dispatching on the header's method name. The handlers open, close,
 * query and use one media window, a CognitiveView placed in a full-screen frame over the
 * activity's content. cognitiveView holds that one instance, and having a parent is what counts as
 * the window being shown. View changes are posted with runOnUIThread, while open and close answer
 * the callback at once without waiting. captureImage and recordAudio check a params map and read
 * one number. They answer from the view's completion listener, so if no view exists they never
 * call back.
 */
package com.cyvizo.mbservice.cognitive

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.ProcessException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.mbservice.utils.runOnUIThread

class MBServiceCognitive(override val delegate: MBResponseDelegate) : MBService {

    override fun process(activity: Activity, request: Request, callback: (response: Response) -> Unit) {
        val method = request.header.method
        // A method name matching no branch gets no callback at all.
        when (method) {
            "openMediaWindow" -> openMediaWindow(activity, request, callback)
            "closeMediaWindow" -> closeMediaWindow(request, callback)
            "isMediaWindowActive" -> isMediaWindowActive(request, callback)
            "captureImage" -> captureImage(request, callback)
            "recordAudio" -> recordAudio(request, callback)
        }
    }

    /**
     * 是否正在视频窗口中
     */
    private fun isMediaWindowActive(request: Request, callback: (response: Response) -> Unit) {
        callback.invoke(Response(request.header, cognitiveView?.parent != null))
    }

    /**
     * API，打开视频窗，内部异步处理
     * @param activity 视频窗要加入的容器
     */
    private var cognitiveView: CognitiveView? = null
    private fun openMediaWindow(activity: Activity, request: Request,
                                callback: (response: Response) -> Unit) {
        // Checked on the caller's thread to reject quickly, and checked again inside the posted
        // block because an earlier queued open may attach the view first.
        if (cognitiveView?.parent != null) {
            callback.invoke(Response(request.header, false,
                    ProcessException("Camera is already opened! Ignore calling.")))
            return
        }

        runOnUIThread {
            if (cognitiveView?.parent != null) return@runOnUIThread
            // A transparent, screen-sized frame holds the window, which is then placed by setX and
            // setY rather than by gravity.
            val cameraFrameLayout = FrameLayout(activity)
            cameraFrameLayout.setBackgroundColor(Color.TRANSPARENT)
            val cameraFrameLayoutParams = FrameLayout.LayoutParams(
                    CognitiveView.screenSize(activity).x,
                    CognitiveView.screenSize(activity).y
            )

            val paramsForCameraView = FrameLayout.LayoutParams(
                    CognitiveView.windowWidthInPx(activity),
                    CognitiveView.windowHeightInPx(activity))
            // A view left unparented but not nulled is reused; a new one routes its own close to
            // closeMediaWindowActual, so closing from inside the view tears down the same way as
            // the API.
            if (cognitiveView == null) {
                cognitiveView = CognitiveView(activity, "")
                (cognitiveView!!.setOnWindowCloseListener(object: OnWindowCloseListener {
                    override fun onWindowClosed() {
                        closeMediaWindowActual()
                    }
                }))
            }
            cognitiveView!!.setLayoutParams(paramsForCameraView)
            cameraFrameLayout.addView(cognitiveView)  // add view
            cognitiveView!!.setX(CognitiveView.windowCenteredX(activity))
            cognitiveView!!.setY(CognitiveView.windowCenteredY(activity))
            // Must come before the resize below: getRootWindowInsets returns null for a view not
            // yet attached, and the frame is then widened by the stable right inset.
            activity.addContentView(cameraFrameLayout, cameraFrameLayoutParams)

            cameraFrameLayout.setLayoutParams(
                    FrameLayout.LayoutParams(
                            CognitiveView.screenSize(activity).x +
                                    cognitiveView!!.getRootWindowInsets()
                                            .consumeDisplayCutout().getStableInsetRight(),
                            CognitiveView.screenSize(activity).y
                    )
            )
        }
        // Reports success before the posted block has run, so the window may not be attached yet.
        callback.invoke(Response(request.header, true))
    }

    /**
     * API，关闭视频窗，内部异步处理
     */
    private fun closeMediaWindow(request: Request, callback: (response: Response) -> Unit) {
        // Closing when nothing is shown answers false and changes nothing.
        if (cognitiveView?.parent == null) {
            callback.invoke(Response(request.header, false))
            return
        }
        closeMediaWindowActual()
        callback.invoke(Response(request.header, true))
    }
    /**
     * Clears and disposes the view, then detaches it from its frame and the frame from the content
     * root, and nulls the reference so the next open builds a fresh view.
     */
    fun closeMediaWindowActual() {
        runOnUIThread {
            if (cognitiveView == null) return@runOnUIThread
            cognitiveView!!.clear()
            cognitiveView!!.dispose()
            // Relies on the nesting built by openMediaWindow: view inside frame, frame inside the
            // activity's content root.
            val frame = cognitiveView!!.parent as ViewGroup
            frame.removeView(cognitiveView)
            val contentRoot = frame.parent as ViewGroup
            contentRoot.removeView(frame)
            cognitiveView = null
        }
    }

    private fun captureImage(request: Request, callback: (response: Response) -> Unit) {
        // Null, non-map or empty params throw synchronously out of process rather than through the
        // callback.
        val params = request.params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
        // A Double value is used directly; another type is converted by writing it as JSON and
        // parsing it back as Double. An exception thrown inside that catch branch propagates as
        // is, since the later catches cover only the try block.
        val shutterDelay = try {
            params["shutterDelay"] as Double
        } catch (npe: NullPointerException) {
            throw ParamsException("There is no param named shutterDelay!")
        } catch (cce: ClassCastException) {
            Gson().fromJson(Gson().toJson(params["shutterDelay"]), Double::class.javaObjectType)
        } catch (exception: Exception) {
            throw ParamsException(exception.message ?: "")
        }
        runOnUIThread {
            // The delay is truncated to whole units, e.g. 2.7 becomes 2.
            cognitiveView?.captureImage(shutterDelay.toInt(), object: OnImageCaptured {
                override fun onImageCaptured(filePath: String) {
                    callback.invoke(Response(request.header, filePath))
                }
            })
        }
    }

    private fun recordAudio(request: Request, callback: (response: Response) -> Unit) {
        val params = request.params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
        val duration = try {
            params["duration"] as Double
        } catch (npe: NullPointerException) {
            throw ParamsException("There is no param named duration!")
        } catch (cce: ClassCastException) {
            // Same conversion as shutterDelay in captureImage: JSON round-trip to Double when the
            // direct cast fails.
            Gson().fromJson(Gson().toJson(params["duration"]), Double::class.javaObjectType)
        } catch (exception: Exception) {
            throw ParamsException(exception.message ?: "")
        }
        runOnUIThread {
            cognitiveView?.recordAudio(duration.toInt(), object: OnRecordFinishListener {
                override fun onRecordFinish(audioPath: String, isInterrupted: Boolean) {
                    // Only the path is returned; isInterrupted is not passed on.
                    callback.invoke(Response(request.header, audioPath))
                }
            })
        }
    }

}
