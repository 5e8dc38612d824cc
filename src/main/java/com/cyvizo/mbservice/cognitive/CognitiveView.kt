/*
 * Shows a floating window with a title, a camera preview and a live audio-level display. The user
 * can drag the window, shrink it into a single floating button, restore it or close it, each with
 * scale animations. The constructor sizes the window after layout, wires the buttons and drag
 * handling, and starts the recorder, so amplitude callbacks drive the bouncing volume view.
 * recordAudio switches to the wave view for a timed PCM recording and switches back when the
 * recording finishes uninterrupted. Minimize, maximize and close share the isResizing flag so a
 * new resize is refused while one is running, and a close listener must be set before the close
 * button is pressed or the screen turns off.
 */
package com.cyvizo.mbservice.cognitive

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.cyvizo.xcs.R

/**
 * The context must be an Activity, because both init and screenSize cast it to one and would throw
 * otherwise.
 */
class CognitiveView(context: Context, private val title: String) : FrameLayout(context),
        OnAmplitudeUpdateListener {

    companion object {

        /**
         * The window size is given in dp and turned into pixels through dip2px, so the on-screen
         * size follows the display density.
         */
        private const val WINDOW_HEIGHT_IN_DP = 280f

        private const val WINDOW_WIDTH_IN_DP = 263f

        const val FLOAT_BUTTON_PADDING = 0

        /**
         * Durations are in milliseconds; ANIMATION_OFFSET is used as the start delay of the
         * scale-up animations.
         */
        const val ANIMATION_MAXIMIZE_DURATION = 300L
        const val ANIMATION_MINIMIZE_DURATION = 150L
        const val ANIMATION_BUTTON_LINK_DURATION = 200L
        const val ANIMATION_OFFSET = 100L

        /**
         * Reads the size with getSize, which can leave out system decorations, while init reads
         * the full real size.
         */
        fun screenSize(context: Context): Point {
            val windowManager = (context as Activity).windowManager
            val point = Point()
            windowManager.defaultDisplay.getSize(point)
            return point
        }

        fun windowWidthInPx(context: Context): Int = context.dip2px(WINDOW_WIDTH_IN_DP)

        fun windowHeightInPx(context: Context): Int = context.dip2px(WINDOW_HEIGHT_IN_DP)

        /**
         * Gives the left edge that centers the window, for example (1080 / 2) - (526 / 2) = 277
         * px.
         */
        fun windowCenteredX(context: Context): Float {
            return screenSize(context).x / 2f - windowWidthInPx(context) / 2f
        }

        fun windowCenteredY(context: Context): Float {
            return screenSize(context).y / 2f - windowHeightInPx(context) / 2f
        }

        // dp to px
        private fun Context.dip2px(dpValue: Float): Int {
            val density = this.resources.displayMetrics.density
            // Adding 0.5 before truncating rounds to the nearest pixel, for example 263 dp at
            // density 1.5 gives 394.5 + 0.5 = 395 px.
            return (dpValue * density + 0.5f).toInt()
        }
    }

    /**
     * Every call on the recorder goes through ?., so a null instance only turns off recording and
     * amplitude display.
     */
    private val audioRecorder: AudioRecorder?

    private val container = inflate(context, R.layout.cognitive_view, this)

    private val windowContainer: RelativeLayout =
            container.findViewById(R.id.window_container)
    private val titleView: TextView = container.findViewById(R.id.title)
    private val cameraView: CameraView = container.findViewById(R.id.camera_view)
    private val buttonClose: ImageButton = container.findViewById(R.id.button_close)
    internal val buttonFloatService: ImageButton = container.findViewById(R.id.button_float_service)
    private val buttonMinimize: ImageButton = container.findViewById(R.id.button_minimize)

    // amplitudeWaveView or amplitudeBouncingView.
    private val amplitudeWaveView: ContinuousWaveContainer = container.findViewById(R.id.amplitude_wave_view)
    private val amplitudeBouncingView: VolumeView = container.findViewById(R.id.amplitude_bouncing_view)

    /**
     * lastRawX/Y hold the previous touch position in screen coordinates, and draggedOffset adds up
     * the horizontal plus vertical distance moved in one gesture until ACTION_UP resets it.
     */
    private var lastRawX = 0f
    private var lastRawY = 0f
    private var draggedOffset = 0f
    /**
     * Set once in init, with the longer display side always taken as the width.
     */
    private var screenWidth = 0
    private var screenHeight = 0

    /**
     * Set when a resize or close animation starts and cleared in its end callback, so a second
     * request made meanwhile is ignored.
     */
    internal var isResizing = false

    private lateinit var mOnWindowCloseListener: OnWindowCloseListener

    init {
        audioRecorder = AudioRecorder.getInstance(context)

        val activity = context as Activity
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getRealSize(size)

        // Example: a 1080 x 2340 display gives screenWidth 2340 and screenHeight 1080 in either
        // orientation.
        if (size.x > size.y) {
            screenWidth = size.x
            screenHeight = size.y
        } else {
            screenWidth = size.y
            screenHeight = size.x
        }

        // layoutParams is only available after the view is added to a parent, so sizing is
        // deferred to the message queue.
        post { resetWindowSize() }

        activity.setTheme(R.style.LaunchTheme)

        titleView.text = title
        buttonClose.setOnClickListener { closeWindow() }
        buttonMinimize.setOnClickListener { minimizeWindow() }

        // The whole window and the floating button share one drag handler; the handler tells them
        // apart to apply screen bounds only to the window.
        attachDragGesture(container)
        attachDragGesture(buttonFloatService)

        audioRecorder?.setOnAmplitudeUpdateListener(this)
        audioRecorder?.createDefaultAudio()
        startRecording()
        amplitudeWaveView.visibility = View.INVISIBLE
    }

    /**
     * Reassigning layoutParams requests a new layout; changing its fields alone would not resize
     * the view.
     */
    private fun resetWindowSize() {
        layoutParams.width = windowWidthInPx(context)
        layoutParams.height = windowHeightInPx(context)
        layoutParams = layoutParams
    }

    override fun onScreenStateChanged(screenState: Int) {
        super.onScreenStateChanged(screenState)
        // Closes window when screen is off.
        if (screenState == View.SCREEN_STATE_OFF) {
            // Throws if no close listener has been set, because the field is lateinit.
            mOnWindowCloseListener.onWindowClosed()
        }
    }

    fun setOnWindowCloseListener(onWindowCloseListener: OnWindowCloseListener) {
        mOnWindowCloseListener = onWindowCloseListener
    }

    /**
     * Adds drag gesture to views.
     *
     * On the start of MotionEvent.ACTION_DOWN, saves the event's location.
     * On the start of MotionEvent.ACTION_MOVE, moves the View by the difference between current
     * MotionEvent's location and the last saved location, then saves the event's location.
     *
     * @param view the view to attach.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun attachDragGesture(view: View) {
        // Returning true consumes every event, so a tap on the floating button is recognized here
        // on ACTION_UP rather than by a click listener; the copied event is recycled after use.
        view.setOnTouchListener { v, event ->
            val eventCopy = MotionEvent.obtain(event)

            when (eventCopy.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastRawX = eventCopy.rawX
                    lastRawY = eventCopy.rawY
                }

                MotionEvent.ACTION_UP -> {
                    lastRawX = 0f
                    lastRawY = 0f


                    // Starts link-to-edge animation for float service button.
                    if (v == buttonFloatService) {

                        // When the offset is too small, treated as clicking the button.
                        if (draggedOffset > 10) {
                            linkToScreenCorner()
                        } else {
                            maximizeWindow()
                        }
                    }
                    draggedOffset = 0f
                }

                MotionEvent.ACTION_MOVE -> {
                    val offsetX = eventCopy.rawX - lastRawX
                    val offsetY = eventCopy.rawY - lastRawY

                    // The sum of absolute moves also counts back-and-forth motion, so a jittery
                    // press can exceed the tap threshold.
                    draggedOffset += (Math.abs(offsetX) + Math.abs(offsetY))

                    // Moves the container.
                    val newX = container.x + offsetX
                    val targetViewWidth = v.width
                    // The floating button moves without limits, while the window only moves if the
                    // new x stays between 0 and screenWidth - width - 100, for example below 2340
                    // - 526 - 100 = 1714.
                    if (v == buttonFloatService) {
                        container.x = newX
                    } else if (newX < screenWidth - targetViewWidth - 100 && newX > 0) {
                        container.x = newX
                    }

                    val newY = container.y + offsetY
                    val targetViewHeight = v.height
                    if (v == buttonFloatService) {
                        container.y = newY
                    } else if (newY < screenHeight - targetViewHeight - navigationBarHeight / 1.8 && newY > 0) {
                        container.y = newY
                    }

                    // The last position is updated even when a move was refused by the bounds, so
                    // the refused distance is dropped rather than applied later.
                    lastRawX = eventCopy.rawX
                    lastRawY = eventCopy.rawY
                }
            }
            eventCopy.recycle()
            true
        }
    }

    /**
     * Looks up the system navigation bar height by resource name each time it is read.
     */
    private val navigationBarHeight: Int
        get() {
            val resources = context.resources
            val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            return resources.getDimensionPixelSize(resourceId)
        }

    fun captureImage(shutterDelay: Int, onImageCaptured: OnImageCaptured) {
        cameraView.captureImage(shutterDelay, onImageCaptured)
    }

    /**
     * If interrupted, when OnRecordFinishListener.onRecordFinish(..) is called, the
     * OnRecordFinishListener.isInterrupted is true.
     */
    fun recordAudio(duration: Int, onRecordFinishListener: OnRecordFinishListener) {
        recordAndSavePCM(duration, onRecordFinishListener)
    }

    fun clear() {
        cameraView.clear()
    }

    /**
     * handler is null while the view is detached, so updates are dropped; otherwise the view
     * updates run through the handler.
     */
    override fun onAmplitudeUpdate(amplitude: Double) {
        if (handler == null) return

        handler.post {
            // Example: an amplitude of 0.30 gives (0.30 - 0.24) / 0.06 = 1.0 and a volume of 10,
            // while values below 0.24 give negative results.
            val realAmplitude = (amplitude - 0.24) / 0.06
            if (amplitudeBouncingView.visibility == View.VISIBLE) {
                amplitudeBouncingView.setVolume((realAmplitude * 10).toInt())
            } else {
                amplitudeWaveView.feedAmplitude(realAmplitude)
            }
        }
    }

    /**
     * Shows the bouncing view for continuous level display while the recorder runs.
     */
    private fun startRecording() {
        // Updates responsive views.
        amplitudeWaveView.visibility = View.INVISIBLE
        amplitudeBouncingView.visibility = View.VISIBLE
        amplitudeBouncingView.start()
        audioRecorder?.startRecord()
    }

    /**
     * Switches to the wave view for the timed recording and wraps the caller's listener so the
     * display can be restored before the caller is notified.
     */
    private fun recordAndSavePCM(duration: Int, onRecordFinishListener: OnRecordFinishListener) {
        // Updates responsive views.
        amplitudeWaveView.visibility = View.VISIBLE
        amplitudeWaveView.clear()
        amplitudeBouncingView.visibility = View.INVISIBLE
        amplitudeBouncingView.stop()

        audioRecorder?.recordDurationPCM(duration, object : OnRecordFinishListener {
            override fun onRecordFinish(audioPath: String, isInterrupted: Boolean) {
                // Starts recording if it is not interrupted.
                if (!isInterrupted) {
                    amplitudeWaveView.visibility = View.INVISIBLE
                    amplitudeBouncingView.visibility = View.VISIBLE
                    amplitudeBouncingView.start()
                }

                // The caller is notified in both cases; after an interruption the wave view stays
                // visible.
                onRecordFinishListener.onRecordFinish(audioPath, isInterrupted)
            }
        })

    }

    /**
     * Runs in two stages: the view first slides to the screen center, then the window grows and
     * the floating button shrinks away.
     */
    @SuppressLint("ObjectAnimatorBinding")
    private fun maximizeWindow() {
        if (isResizing) return
        isResizing = true

        val location = IntArray(2)
        // Captures the button's screen position before resetWindowSize enlarges the view.
        this.getLocationOnScreen(location)
        val currentX = location[0]
        val currentY = location[1]

        resetWindowSize()
        // Moves the view left by the width gained, so the button keeps its screen spot, for
        // example 526 - 126 = 400 px for a 126 px button.
        x = currentX.toFloat() - (layoutParams.width - buttonFloatService.width)
        y = currentY.toFloat()

        // Keeps the float service button at its location.
        buttonFloatService.x = layoutParams.width.toFloat() - buttonFloatService.width

        val animatorSet = AnimatorSet()
        animatorSet.duration = ANIMATION_BUTTON_LINK_DURATION
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
                val scaleUpAnimation = ScaleAnimation(
                        0f, 1f,
                        0f, 1f,
                        buttonMinimize.left + buttonMinimize.width / 2f,
                        buttonMinimize.top + buttonMinimize.height / 2f)
                scaleUpAnimation.duration = ANIMATION_MAXIMIZE_DURATION
                scaleUpAnimation.fillAfter = true
                scaleUpAnimation.interpolator = OvershootInterpolator()
                scaleUpAnimation.startOffset = ANIMATION_OFFSET
                scaleUpAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        // isResizing stays set through the slide and the delayed scale-up, and is
                        // cleared only when the window has fully grown.
                        isResizing = false
                    }

                    override fun onAnimationRepeat(animation: Animation?) {}
                })
                windowContainer.startAnimation(scaleUpAnimation)

                val scaleDownAnimation = ScaleAnimation(
                        1f, 0f,
                        1f, 0f,
                        buttonFloatService.width / 2f,
                        buttonFloatService.height / 2f)
                scaleDownAnimation.duration = ANIMATION_MAXIMIZE_DURATION
                scaleDownAnimation.fillAfter = true
                scaleDownAnimation.interpolator = AccelerateInterpolator()
                scaleDownAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        // Clearing the animation drops the zero scale kept by fillAfter, so the
                        // button shows at full size when it is next made visible.
                        buttonFloatService.clearAnimation()
                        buttonFloatService.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation?) {}
                })
                buttonFloatService.startAnimation(scaleDownAnimation)
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}
        })
        animatorSet.playTogether(ObjectAnimator.ofFloat(this@CognitiveView, "translationX", x, windowCenteredX(context)),
                ObjectAnimator.ofFloat(this@CognitiveView, "translationY", y, windowCenteredY(context)))
        animatorSet.start()
    }

    /**
     * The window shrinks toward the minimize button in 150 ms while the floating button grows
     * after a 100 ms delay over 300 ms.
     */
    private fun minimizeWindow() {
        if (isResizing) return
        isResizing = true

        val scaleDownAnimation = ScaleAnimation(
                1f, 0f,
                1f, 0f,
                buttonMinimize.left + buttonMinimize.width / 2f,
                buttonMinimize.top + buttonMinimize.height / 2f)
        scaleDownAnimation.duration = ANIMATION_MINIMIZE_DURATION
        scaleDownAnimation.fillAfter = true
        scaleDownAnimation.interpolator = AccelerateInterpolator()
        windowContainer.startAnimation(scaleDownAnimation)

        buttonFloatService.visibility = View.VISIBLE
        val scaleUpAnimation = ScaleAnimation(
                0f, 1f,
                0f, 1f,
                buttonFloatService.width / 2f,
                buttonFloatService.height / 2f)
        scaleUpAnimation.duration = ANIMATION_MAXIMIZE_DURATION
        scaleUpAnimation.fillAfter = true
        scaleUpAnimation.interpolator = OvershootInterpolator()
        scaleUpAnimation.startOffset = ANIMATION_OFFSET
        scaleUpAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                // Once the button is full size, the view is shrunk to the button's size and placed
                // where the button is on screen, with the button reset to the view's origin.
                val location = IntArray(2)
                buttonFloatService.getLocationOnScreen(location)
                val currentX = location[0]
                val currentY = location[1]

                layoutParams.width = buttonFloatService.width
                layoutParams.height = buttonFloatService.height
                layoutParams = layoutParams

                x = currentX.toFloat()
                y = currentY.toFloat()

                buttonFloatService.x = 0f
                buttonFloatService.y = 0f

                // The flag is cleared before snapping because linkToScreenCorner does not check
                // it.
                isResizing = false
                linkToScreenCorner()
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        buttonFloatService.startAnimation(scaleUpAnimation)
    }

    /**
     * Moves this view to the nearer left or right edge of the screen and keeps it vertically
     * within the screen, based on its current location.
     */
    private fun linkToScreenCorner() {
        val viewLoc = Point(x.toInt(), y.toInt())
        val targetLoc = Point()

        // Example: with screenWidth 2340, x = 1000 is below 1170 and snaps to the left edge at 0.
        targetLoc.x = if (viewLoc.x < screenWidth / 2) {
            0
        } else {
            screenWidth - buttonFloatService.width
        }

        // Above the top by less than one button height snaps to 0, and past screenHeight minus the
        // button height is pulled back to that limit; otherwise y is kept.
        if (viewLoc.y < buttonFloatService.height) {
            targetLoc.y = 0
        } else if (viewLoc.y > screenHeight - buttonFloatService.height){
            targetLoc.y = screenHeight - buttonFloatService.height
        } else {
            targetLoc.y = y.toInt()
        }

        val animatorSet = AnimatorSet()
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.duration = ANIMATION_BUTTON_LINK_DURATION
        animatorSet.playTogether(ObjectAnimator.ofFloat(this, "translationX", x, targetLoc.x.toFloat()),
                ObjectAnimator.ofFloat(this, "translationY", y, targetLoc.y.toFloat()))
        animatorSet.start()
    }

    private fun closeWindow() {
        // The camera and recorder are released even when a resize is running; in that case the
        // close animation is skipped and the listener is called at once.
        dispose()

        if (isResizing) {
            mOnWindowCloseListener.onWindowClosed()
            return
        }
        isResizing = true

        val scaleDownAnimation = ScaleAnimation(
                1f, 0f,
                1f, 0f,
                buttonClose.left + buttonClose.width / 2f,
                buttonClose.top + buttonClose.height / 2f)
        scaleDownAnimation.duration = ANIMATION_MAXIMIZE_DURATION
        scaleDownAnimation.fillAfter = true
        scaleDownAnimation.interpolator = AccelerateInterpolator()
        scaleDownAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            // The listener is called only after the window has finished shrinking, and the flag is
            // cleared after the listener returns.
            override fun onAnimationEnd(animation: Animation?) {
                windowContainer.clearAnimation()
                mOnWindowCloseListener.onWindowClosed()
                isResizing = false
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        windowContainer.startAnimation(scaleDownAnimation)
    }

    /**
     * Releases the camera and the recorder; closeWindow calls it before any close animation
     * starts.
     */
    fun dispose() {
        cameraView.dispose()
        audioRecorder?.dispose()
    }
}
