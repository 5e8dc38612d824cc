/*
 * Plays a one-shot confetti burst from the middle of the view. startAnimation seeds 360 pieces at
 * the center, each with a random direction, speed, spin, size, color and shape. A 3-second
 * ValueAnimator then moves every piece one step per update and invalidates, and onDraw paints each
 * piece translated and rotated into place. The animator's progress only drives the fade near the
 * end. confettiList is the shared state: it is cleared on stop, when the animation ends and when
 * the view is detached. Call startAnimation only after layout, because it reads width and height.
 */
package com.cyvizo.xcs.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

class ConfettiAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Holds the live pieces. The update listener mutates them and onDraw reads them, and the list
     * is empty between runs, so nothing is drawn then.
     */
    private val confettiList = mutableListOf<Confetti>()
    /**
     * Kept so that stopAnimation can cancel a run that is still going.
     */
    private var animator: ValueAnimator? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    
    // Reused while drawing to avoid allocations in onDraw
    private val tempRect = RectF()
    /**
     * Shared by the triangle, star, heart and diamond drawers, and each of them resets it before
     * use.
     */
    private val tempPath = Path()
    private val tempMatrix = Matrix()
    
    // Confetti properties
    data class Confetti(
        var x: Float,
        var y: Float,
        var velocityX: Float,
        var velocityY: Float,
        var rotation: Float,
        var rotationSpeed: Float,
        var size: Float,
        var color: Int,
        var alpha: Float = 255f,
        var gravity: Float = 0.5f,
        val shape: ConfettiShape
    )
    
    enum class ConfettiShape {
        RECTANGLE, TRIANGLE, STAR, HEART, DIAMOND, OVAL
    }
    
    // Animation settings
    private val confettiCount = 360
    private val animationDuration = 3000L // 3 second animation
    
    // Predefined colors
    private val confettiColors = intArrayOf(
        Color.parseColor("#FF6B6B"), // red
        Color.parseColor("#4ECDC4"), // cyan
        Color.parseColor("#45B7D1"), // blue
        Color.parseColor("#96CEB4"), // green
        Color.parseColor("#FFEAA7"), // yellow
        Color.parseColor("#DDA0DD"), // purple
        Color.parseColor("#FFB347"), // orange
        Color.parseColor("#98D8C8")  // mint green
    )
    
    init {
        // Pre-configure the paint
        paint.style = Paint.Style.FILL
    }
    
    fun startAnimation() {
        // Cancels any previous run before seeding. Cancelling fires onAnimationEnd, which clears
        // the list, so initConfetti has to come after this call. Without it, two animators would
        // step the same pieces.
        stopAnimation()
        
        // Initialize confetti
        initConfetti()
        
        // Create the animation
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = animationDuration
            // The eased progress reaches 0.7 at roughly 63% of the duration, about 1.9 s, so the
            // fade starts earlier in time than 70%.
            interpolator = AccelerateDecelerateInterpolator()
            
            // Each callback advances every piece by one fixed step, whatever time has elapsed, so
            // the distance travelled depends on how many frames are delivered.
            addUpdateListener { animation ->
                val progress = animation.animatedValue as Float
                updateConfetti(progress)
                invalidate()
            }
            
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Runs on normal completion and also after cancel, so the last faded frame is
                    // not left on screen.
                    confettiList.clear()
                    invalidate()
                }
            })
            
            start()
        }
    }
    
    fun stopAnimation() {
        animator?.cancel()
        animator = null
        confettiList.clear()
        invalidate()
    }
    
    /**
     * Identical to startAnimation, which already stops the current run first.
     */
    fun restartAnimation() {
        startAnimation()
    }
    
    private fun initConfetti() {
        confettiList.clear()
        
        // Before layout, width and height are 0, so every piece would start at the top-left
        // corner.
        val centerX = width / 2f
        val centerY = height / 2f
        
        // Generate confetti bursting from the view center
        for (i in 0 until confettiCount) {
            // Random direction
            val angle = Random.nextFloat() * 2 * Math.PI
            // The speed lies between 6 and 18. An angle of π/2 gives velocityX 0 and velocityY
            // equal to the speed, which points down because y grows downward.
            val speed = 6 + Random.nextFloat() * 12 // speed 6-18 px/frame
            
            val confetti = Confetti(
                x = centerX,
                y = centerY,
                velocityX = (cos(angle) * speed).toFloat(),
                velocityY = (sin(angle) * speed).toFloat(), 
                rotation = Random.nextFloat() * 360f,
                rotationSpeed = Random.nextFloat() * 10f - 5f, // -5 to 5 degrees/frame
                size = 8f + Random.nextFloat() * 15f, // size 8-23 px
                color = confettiColors[Random.nextInt(confettiColors.size)],
                alpha = 255f,
                gravity = 0.1f + Random.nextFloat() * 0.2f, // light gravity
                shape = ConfettiShape.values()[Random.nextInt(ConfettiShape.values().size)]
            )
            confettiList.add(confetti)
        }
    }
    
    private fun updateConfetti(progress: Float) {
        confettiList.forEach { confetti ->
            // Update position
            confetti.x += confetti.velocityX
            // The vertical step is scaled by 1.5 while gravity adds to velocityY each step. For
            // example, with velocityY -10 and gravity 0.2, the first move is -15, and the piece
            // stops rising after 50 steps.
            confetti.y += confetti.velocityY * 1.5f
            confetti.velocityY += confetti.gravity
            
            // Update rotation
            confetti.rotation += confetti.rotationSpeed
            
            // Fade out during the last 30% of the animation
            if (progress > 0.7f) {
                // Alpha stays at 255 until progress passes 0.7. At 0.85 it becomes 255 × 0.5 =
                // 127.5, and at 1.0 it reaches 0.
                confetti.alpha = 255f * (1f - (progress - 0.7f) / 0.3f)
            }
        }
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        confettiList.forEach { confetti ->
            // Set paint attributes
            paint.color = confetti.color
            // toInt truncates, so 127.5 becomes 127. The coercion keeps the value within Paint's 0
            // to 255 alpha range.
            paint.alpha = confetti.alpha.toInt().coerceIn(0, 255)
            
            val x = confetti.x
            val y = confetti.y
            
            // Each shape is drawn around the origin, so translate and rotate position it.
            // restoreToCount sits in finally so that a failing drawer does not leave its transform
            // applied to the next piece.
            val save = canvas.save()
            canvas.translate(x, y)
            
            try {
                canvas.rotate(confetti.rotation)
                
                // Draw according to the shape
                when (confetti.shape) {
                    ConfettiShape.RECTANGLE -> drawRectangle(canvas, confetti)
                    ConfettiShape.TRIANGLE -> drawTriangle(canvas, confetti)
                    ConfettiShape.STAR -> drawStar(canvas, confetti)
                    ConfettiShape.HEART -> drawHeart(canvas, confetti)
                    ConfettiShape.DIAMOND -> drawDiamond(canvas, confetti)
                    ConfettiShape.OVAL -> drawOval(canvas, confetti)
                }
            } finally {
                canvas.restoreToCount(save)
            }
        }
    }
    
    private fun drawCircle(canvas: Canvas, confetti: Confetti) {
        val radius = confetti.size / 2
        canvas.drawCircle(0f, 0f, radius, paint)
    }
    
    private fun drawRectangle(canvas: Canvas, confetti: Confetti) {
        // Reuse tempRect instead of allocating a new RectF
        val halfSize = confetti.size / 2
        // Gives a piece that is as wide as its size and 0.6 as tall. Size 20 gives a 20 × 12
        // rectangle.
        tempRect.set(-halfSize, -halfSize * 0.6f, halfSize, halfSize * 0.6f)
        canvas.drawRect(tempRect, paint)
    }
    
    private fun drawTriangle(canvas: Canvas, confetti: Confetti) {
        // Reuse tempPath instead of allocating a new Path
        val size = confetti.size
        tempPath.reset()
        // The apex is at the top and the base lies along y = size / 2, so the triangle is size
        // wide and size tall.
        tempPath.moveTo(0f, -size / 2)
        tempPath.lineTo(-size / 2, size / 2)
        tempPath.lineTo(size / 2, size / 2)
        tempPath.close()
        canvas.drawPath(tempPath, paint)
    }
    
    private fun drawStar(canvas: Canvas, confetti: Confetti) {
        val outerRadius = confetti.size / 2
        val innerRadius = outerRadius * 0.4f
        
        
        // Reuse tempPath instead of allocating a new Path every frame
        tempPath.reset()
        
        // Ten points alternating between outer and inner radius
        for (i in 0 until 10) {
            // The angle steps by 36°. Even indices use the outer radius, which gives five tips,
            // and the first tip points along +x before rotation.
            val angle = (i * Math.PI / 5).toFloat()
            val radius = if (i % 2 == 0) outerRadius else innerRadius
            val x = cos(angle.toDouble()).toFloat() * radius
            val y = radius * sin(angle.toDouble()).toFloat()
            if (i == 0) tempPath.moveTo(x, y) else tempPath.lineTo(x, y)
        }
        tempPath.close()
        
        canvas.drawPath(tempPath, paint)
    }
    
    private fun drawHeart(canvas: Canvas, confetti: Confetti) {
        // The heart is scaled to 0.4 of the size. The path runs from the notch at (0, 0.3s)
        // through the left lobe, down to the tip at (0, s), up to the right side and back round
        // the right lobe. Fill style closes it without an explicit close.
        val size = confetti.size * 0.4f
        tempPath.reset()
        tempPath.moveTo(0f, size * 0.3f)
        
        // Left half
        tempPath.cubicTo(-size * 0.5f, -size * 0.4f, -size, -size * 0.1f, -size * 0.5f, size * 0.3f)
        tempPath.lineTo(0f, size)
        
        // Right half
        tempPath.lineTo(size * 0.5f, size * 0.3f)
        tempPath.cubicTo(size, -size * 0.1f, size * 0.5f, -size * 0.4f, 0f, size * 0.3f)
        
        canvas.drawPath(tempPath, paint)
    }
    
    private fun drawDiamond(canvas: Canvas, confetti: Confetti) {
        val halfSize = confetti.size / 2
        tempPath.reset()
        tempPath.moveTo(0f, -halfSize)
        // The diamond is size tall and 0.6 × size wide.
        tempPath.lineTo(halfSize * 0.6f, 0f)
        tempPath.lineTo(0f, halfSize)
        tempPath.lineTo(-halfSize * 0.6f, 0f)
        tempPath.close()
        
        canvas.drawPath(tempPath, paint)
    }
    
    private fun drawOval(canvas: Canvas, confetti: Confetti) {
        // Reuse tempRect instead of allocating a new RectF
        tempRect.set(-confetti.size / 2, -confetti.size / 4, confetti.size / 2, confetti.size / 4)
        canvas.drawOval(tempRect, paint)
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels the animator so its callbacks stop invalidating a detached view, and drops the
        // pieces.
        stopAnimation()
    }
}
