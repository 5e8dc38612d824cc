/*
 * A full-screen carousel that loops through images and videos loaded from file paths, with an
 * action button and a row of page indicators drawn over the bottom edge. setupView must run first,
 * because it builds the lateinit child views that every setter touches; setMediaPaths then turns
 * the paths into items, builds a CarouselAdapter and positions the pager. Each page change goes
 * through onPageSelected, which re-centres the pager near its edges, updates the indicators, plays
 * only the current video and re-arms auto-scroll. Image pages advance on a main-thread Handler
 * timer after imageDuration, while video pages cancel that timer and advance through the adapter's
 * onVideoComplete callback.
 */
package com.cyvizo.xcs.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import com.cyvizo.xcs.R
import com.cyvizo.xcs.util.DensityUtil
import java.io.File

class CarouselView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    private lateinit var viewPager: ViewPager2
    private lateinit var actionButton: Button
    private lateinit var indicatorContainer: LinearLayout
    private lateinit var indicatorContainerBg: GradientDrawable
    private lateinit var indicatorBg: GradientDrawable
    /**
     * Stays null until setMediaPaths runs; most calls go through ?. and so do nothing before then.
     */
    private var adapter: CarouselAdapter? = null
    /**
     * Changed only by show() and hide(); it gates moveToNext and the restart of auto-scroll when
     * scrolling goes idle.
     */
    private var isVisible = false // 默认初始状态不可见
    private val autoScrollHandler = Handler(Looper.getMainLooper())
    /**
     * True from startAutoScroll until stopAutoScroll; handleAutoScroll, scheduleNextScroll and the
     * posted Runnable all check it, so a timer that is still queued will not advance a stopped
     * carousel.
     */
    private var isAutoScrolling = false // 标记是否正在自动滚动
    private var isButtonVisible = false

    private var mediaItems: List<CarouselMediaItem> = emptyList()
    /**
     * Time in milliseconds that an image page stays on screen; it is read each time a timer is
     * scheduled, so setImageDuration affects the next image shown.
     */
    private var imageDuration = 5000L

    private var buttonText: String = ""
    private var buttonBackgroundColor: Int = Color.GRAY
    private var buttonTextColor: Int = Color.WHITE
    private var buttonClickListener: (() -> Unit)? = null
    /**
     * A pager position, not an index into mediaItems; show() and startAutoScroll use it to resume.
     */
    private var currentPos: Int = 0 // 当前位置
    private var autoScrollRunnable: Runnable? = null // 自动滚动任务

    private var onHideListener: (() -> Unit)? = null // 隐藏监听器

    /**
     * Must be called once, before any setter or setMediaPaths, or the lateinit fields throw; a
     * second call would add a second set of child views.
     */
    fun setupView() {
        // 初始化 ViewPager2
        viewPager =
            ViewPager2(context).apply {
                layoutParams =
                    LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT,
                    )
                orientation = ViewPager2.ORIENTATION_HORIZONTAL
            }

        val bottomLayout =
            LinearLayout(context).apply {
                layoutParams =
                    LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT,
                    ).apply {
                        gravity = Gravity.BOTTOM
                    }
                orientation = LinearLayout.VERTICAL
            }

        // 初始化底部按钮
        actionButton =
            Button(context).apply {
                layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        DensityUtil.dp2px(context, 44f),
                    ).apply {
                        gravity = Gravity.CENTER
                        marginStart = DensityUtil.dp2px(context, 80f)
                        marginEnd = DensityUtil.dp2px(context, 80f)
                        bottomMargin = DensityUtil.dp2px(context, 30f)
                    }
                // With no outline provider the button casts no elevation shadow.
                outlineProvider = null
                textSize = 16f
                setTextColor(resources.getColor(R.color.textSecondary))
                // Hides the carousel first, which stops videos and fires onHideListener, and only
                // then runs the caller's click listener.
                setOnClickListener {
                    hide()
                    onButtonClick()
                }
            }

        indicatorContainerBg =
            GradientDrawable().apply {
                setColor(Color.parseColor("#4DFFFFFF"))
                shape = GradientDrawable.RECTANGLE
                cornerRadius = DensityUtil.dp2px(context, 100f).toFloat()
            }
        indicatorBg =
            GradientDrawable().apply {
                setColor(resources.getColor(R.color.textSecondary))
                shape = GradientDrawable.RECTANGLE
                cornerRadius = DensityUtil.dp2px(context, 100f).toFloat()
            }

        indicatorContainer =
            LinearLayout(context)
                .apply {
                    layoutParams =
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            DensityUtil.dp2px(context, 3f),
                        ).apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                            bottomMargin = DensityUtil.dp2px(context, 45f)
                        }

                    background = indicatorContainerBg
                    orientation = LinearLayout.HORIZONTAL
                }

        // The button sits above the indicator strip; bottomLayout is added after viewPager so it
        // draws on top of the pages.
        bottomLayout.addView(actionButton)
        bottomLayout.addView(indicatorContainer)
        addView(viewPager)
        addView(bottomLayout)

        // 设置指示器监听
        viewPager.registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    currentPos = position // 更新当前位置
                    // Runs before the indicator update so that a re-centring jump can be queued
                    // while this selection is still handled normally.
                    checkAndResetPosition(position)
                    // Converts the pager position to an index into mediaItems for the indicators;
                    // 0 if there is no adapter.
                    val realPosition =
                        adapter?.getRealPositionForExternal(position) ?: 0
                    updateIndicators(realPosition)

                    // 停止所有视频并播放当前页面的视频
                    adapter!!.stopAllVideos()
                    adapter?.startVideoAt(position)
                    // 处理自动滚动
                    handleAutoScroll(position)
                }

                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                    when (state) {
                        // The restart is limited to the visible state, so that a scroll settling
                        // after hide() does not start the timer again.
                        ViewPager2.SCROLL_STATE_IDLE -> {
                            // 滚动停止，重新启动自动滚动
                            if (isVisible) {
                                startAutoScroll()
                            }
                        }

                        // A drag clears isAutoScrolling and removes the pending timer, so no
                        // advance fires in the middle of a swipe.
                        ViewPager2.SCROLL_STATE_DRAGGING -> {
                            // 用户开始拖动，暂停自动滚动
                            stopAutoScroll()
                        }
                    }
                }
            },
        )
    }

    /**
     * If any path has an unsupported extension the map throws before the assignment, so mediaItems
     * and the adapter keep their previous values.
     */
    fun setMediaPaths(paths: List<String>) {
        mediaItems =
            paths.map { path ->
                val file = File(path)
                when {
                    isImageFile(file) -> CarouselMediaItem.Image(path)
                    isVideoFile(file) -> CarouselMediaItem.Video(path)
                    else -> throw IllegalArgumentException("不支持的文件格式: $path")
                }
            }

        adapter =
            CarouselAdapter(
                mediaItems = mediaItems,
                onVideoComplete = {
                    moveToNext()
                },
                onItemClick = {
                    hide()
                },
            )

        viewPager.adapter = adapter

        // 设置初始位置到中间区域的起始位置
        if (mediaItems.isNotEmpty()) {
            adapter!!.apply {
                viewPager.setCurrentItem(startPosition, false)
                currentPos = startPosition // 初始位置
            }
        }

        // Both calls read mediaItems.size, so they must run after the new list has been assigned.
        updateViewPagerSettings()
        setupIndicators()
    }

    fun setOnHideListener(listener: () -> Unit) {
        onHideListener = listener
    }

    private fun updateViewPagerSettings() {
        // For 0 or 1 items, swiping is disabled and the indicator strip is hidden; for 2 or more,
        // both are enabled.
        val isSinglePage = mediaItems.size <= 1
        // 根据页数动态设置滑动
        viewPager.isUserInputEnabled = !isSinglePage
        // 根据页数动态设置指示栏是否显示
        setIndicatorContainerVisible(!isSinglePage)
    }

    fun setImageDuration(duration: Long) {
        imageDuration = duration
    }

    fun setButtonText(text: String) {
        buttonText = text
        actionButton.text = text
    }

    /**
     * componentRadius is used directly as cornerRadius in pixels; it is not converted from dp
     * here.
     */
    fun setButtonBackgroundColor(bgColor: Int, componentRadius: Float) {
        buttonBackgroundColor = bgColor
        val drawable = GradientDrawable().apply {
            setColor(bgColor)
            shape = GradientDrawable.RECTANGLE
            cornerRadius = componentRadius
        }
        actionButton.background = drawable
    }

    fun setButtonTextColor(color: Int) {
        buttonTextColor = color
        actionButton.setTextColor(color)
    }

    fun setButtonVisible(visible: Boolean) {
        isButtonVisible = visible
        actionButton.visibility = if (visible) VISIBLE else GONE
    }

    fun setIndicatorContainerVisible(visible: Boolean) {
        indicatorContainer.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * isVisible is cleared first so that moveToNext and the IDLE restart become no-ops. The pager
     * is then reset to startPosition so the next show() begins from the start position; with no
     * items it falls back to item 1.
     */
    fun hide() {
        isVisible = false
        visibility = View.GONE
        stopAutoScroll()
        onHideListener?.invoke()
        // 停止并释放所有视频相关资源
        adapter?.apply {
            stopAllVideos() // 停止播放
            releaseAllPlayers() // 释放播放器
            if (this@CarouselView.mediaItems.isNotEmpty()) {
                viewPager.setCurrentItem(startPosition, false)
                currentPos = startPosition // 重置为初始位置
            } else {
                viewPager.setCurrentItem(1, false)
            }
        }
    }

    /**
     * Starts the video at the saved position, if that page is a video, before the view becomes
     * visible; auto-scroll runs only when there are 2 or more items.
     */
    fun show() {
        adapter?.startVideoAt(currentPos)
        isVisible = true
        visibility = View.VISIBLE
        if (mediaItems.size > 1) {
            startAutoScroll()
        }
    }

    /**
     * Builds one 12×3 dp indicator per media item, for example 4 items give 4 children, and
     * highlights the first.
     */
    private fun setupIndicators() {
        indicatorContainer.removeAllViews()
        val size = mediaItems.size
        for (i in 0 until size) {
            val indicator =
                View(context).apply {
                    layoutParams =
                        LinearLayout.LayoutParams(
                            DensityUtil.dp2px(context, 12f),
                            DensityUtil.dp2px(context, 3f),
                        )
                }
            indicatorContainer.addView(indicator)
        }
        updateIndicators(0)
    }

    /**
     * position is an index into mediaItems. Only the matching child gets the shared indicatorBg;
     * every other child gets a new empty GradientDrawable, so only the active indicator is filled.
     */
    private fun updateIndicators(position: Int) {
        val inactiveBg =
            GradientDrawable().apply {
                setColor(Color.parseColor("#FFFFFF4D"))
                shape = GradientDrawable.RECTANGLE
                cornerRadius = DensityUtil.dp2px(context, 100f).toFloat()
            }

        for (i in 0 until indicatorContainer.childCount) {
            val indicator = indicatorContainer.getChildAt(i)
            val background = if (i == position) indicatorBg else GradientDrawable()
            indicator.background = background
        }
    }

    /**
     * Calls handleAutoScroll directly, so an image page already on screen gets its timer now
     * instead of waiting for the next page change.
     */
    fun startAutoScroll() {
        // 检查是否有足够的媒体项进行自动滚动
        if (mediaItems.size <= 1) return
        isAutoScrolling = true
        // 立即处理当前项，而不是等待scheduleNextScroll's postDelayed
        handleAutoScroll(currentPos)
    }

    private fun stopAutoScroll() {
        isAutoScrolling = false
        autoScrollRunnable?.let { autoScrollHandler.removeCallbacks(it) }
    }

    /**
     * Removes any queued advance before posting a new one, so at most one timer is pending. It
     * reads viewPager.currentItem rather than currentPos.
     */
    private fun scheduleNextScroll() {
        if (!isAutoScrolling || mediaItems.size <= 1) return
        autoScrollRunnable?.let { autoScrollHandler.removeCallbacks(it) }

        // 使用实际的currentItem来确定当前项
        val actualCurrentPosition = viewPager.currentItem
        val realPosition =
            adapter?.getRealPositionForExternal(actualCurrentPosition) ?: 0
        val currentItem = mediaItems.getOrNull(realPosition)

        when (currentItem) {
            is CarouselMediaItem.Image -> {
                // 对于图片项，设置延迟后移动到下一项
                autoScrollRunnable = Runnable {
                    if (isAutoScrolling && mediaItems.size > 1) {
                        moveToNext()
                    }
                }
                autoScrollHandler.postDelayed(autoScrollRunnable!!, imageDuration)
            }
            is CarouselMediaItem.Video -> {
                // 对于视频项，只停止自动滚动的延迟移动
                // 视频播放完成后会通过onVideoCompletion调用moveToNext()
                autoScrollRunnable?.let {
                    autoScrollHandler.removeCallbacks(it, null)
                }
            }
            null -> {
                // 无效项，什么都不做
            }
        }
    }

    /**
     * Scrolls one position forward with animation and leaves the follow-up work to onPageSelected;
     * it never wraps, and relies on checkAndResetPosition to keep the position away from the ends.
     */
    private fun moveToNext() {
        if (!isVisible || mediaItems.size <= 1) return

        // 使用实际的currentItem + 1来移动到下一项
        val nextPosition = viewPager.currentItem + 1
        viewPager.setCurrentItem(nextPosition, true)
        // ViewPager2的onPageSelected回调会自动处理后续逻辑
    }

    /**
     * The threshold is 50 times the item count, so 4 items give 200. A selected position of 200 or
     * less, or of itemCount − 200 or more, is sent back to startPosition without animation.
     */
    private fun checkAndResetPosition(position: Int) {
        adapter?.let { adapter ->
            if (mediaItems.size <= 1) return@let
            val resetThreshold = mediaItems.size * 50
            val startPosition = adapter.startPosition
            // 当接近边缘时，无动画重置到中间起始位置
            if (position <= resetThreshold) {
                // Posting defers the jump until after the current onPageSelected call returns,
                // instead of changing the page inside it.
                viewPager.post {
                    viewPager.setCurrentItem(startPosition, false)
                    currentPos = startPosition
                }
            } else if (position >= adapter.itemCount - resetThreshold) {
                viewPager.post {
                    viewPager.setCurrentItem(startPosition, false)
                    currentPos = startPosition
                }
            }
        }
    }

    /**
     * Called from onPageSelected and startAutoScroll. An image page arms the timer through
     * scheduleNextScroll; a video page only cancels the timer.
     */
    private fun handleAutoScroll(position: Int) {
        if (!isAutoScrolling || mediaItems.size <= 1) return
        val realPosition = adapter?.getRealPositionForExternal(position) ?: 0
        val currentItem = mediaItems.getOrNull(realPosition)
        // 使用when表达式来处理不同类型的项
        when (currentItem) {
            is CarouselMediaItem.Image -> {
                scheduleNextScroll()
            }

            is CarouselMediaItem.Video -> {
                autoScrollRunnable?.let { autoScrollHandler.removeCallbacks(it) }
            }

            null -> {
                // 无效项，什么都不做
            }
        }
    }

    private fun onButtonClick() {
        buttonClickListener?.invoke()
    }

    fun setOnButtonClickListener(listener: () -> Unit) {
        buttonClickListener = listener
    }

    // 判断是否是图片文件
    private fun isImageFile(file: File): Boolean {
        val extension = file.extension.lowercase()
        val imageExtensions = listOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
        return imageExtensions.contains(extension)
    }

    // 判断是否是视频文件
    private fun isVideoFile(file: File): Boolean {
        // Checked only after the image check fails; a file whose extension is in neither list
        // makes setMediaPaths throw.
        val extension = file.extension.lowercase()
        val videoExtensions = listOf("mp4", "avi", "mkv", "mov", "wmv", "flv", "3gp")
        return videoExtensions.contains(extension)
    }

    // 记得在View被移除时释放资源
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
        // 释放所有视频播放器
        adapter?.releaseAllPlayers()
    }
}
