/*
 * Shows a list of images and videos in a RecyclerView as a looping carousel: it reports many times
 * the real item count and maps each virtual position back to a real item with modulo. Binding
 * rebuilds the holder's FrameLayout as either an ImageView decoded from a file path or a
 * PlayerView with a new ExoPlayer, which reports the end of playback through onVideoComplete.
 * Players are tracked per holder and by virtual position in playerInstances, and holders by
 * virtual position in viewHolders. Binding never starts playback; the caller uses startVideoAt and
 * stopAllVideos, and releaseAllPlayers when finished.
 */
package com.cyvizo.xcs.view

import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/**
 * 走马灯适配器
 * 支持图片和视频混合轮播
 */
class CarouselAdapter(
    private val mediaItems: List<CarouselMediaItem>,
    private val onVideoComplete: (position: Int) -> Unit,
    private val onItemClick: () -> Unit
) : RecyclerView.Adapter<CarouselAdapter.ViewHolder>() {

    /**
     * 虚拟总数（用于无限滚动模拟）
     */
    private val virtualCount: Int = if (mediaItems.size <= 1) {
        // With zero or one item nothing is repeated, so a single item cannot be scrolled past
        // itself.
        mediaItems.size
    } else {
        // For example, 3 items give 3 × 1000 = 3000 virtual positions.
        mediaItems.size * LARGE_COUNT
    }

    /** 存储每个 position 对应的 ExoPlayer 实例 */
    private val playerInstances = mutableMapOf<Int, ExoPlayer>()

    val startPosition: Int = if (mediaItems.size <= 1) {
        0
    } else {
        // Half of size × 1000 is always a multiple of size, so this maps to real index 0; with 3
        // items it is 1500, and 1500 % 3 = 0, leaving about 1500 positions to scroll in either
        // direction.
        virtualCount / 2
    }


    companion object {
        private const val LARGE_COUNT = 1000
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var currentPlayer: ExoPlayer? = null
        private var isVideoItem: Boolean = false
        private val container: FrameLayout = itemView as FrameLayout

        fun bind(
            mediaItem: CarouselMediaItem,
            position: Int,
            onVideoComplete: (Int) -> Unit,
            onItemClick: () -> Unit,
            playerInstances: MutableMap<Int, ExoPlayer>
        ) {
            // Holders are reused across positions, so the old view and player must go before new
            // content is built.
            container.removeAllViews()
            releasePlayer()  // 当前 ViewHolder 的播放器

            when (mediaItem) {
                is CarouselMediaItem.Image -> {
                    isVideoItem = false
                    val imageView = ImageView(container.context).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setOnClickListener { onItemClick() }
                    }
                    loadImage(imageView, mediaItem.path)
                    container.addView(imageView)
                }
                is CarouselMediaItem.Video -> {
                    isVideoItem = true
                    val playerView = PlayerView(container.context).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        setOnClickListener { onItemClick() }
                    }
                    val player = ExoPlayer.Builder(container.context).build()
                    currentPlayer = player
                    // Keyed by virtual position so releaseAllPlayers can reach players even after
                    // their holder is no longer in viewHolders.
                    playerInstances[position] = player

                    val file = File(mediaItem.path)
                    val playerMediaItem = MediaItem.fromUri(Uri.fromFile(file))
                    playerView.player = player
                    player.apply {
                        setMediaItem(playerMediaItem)
                        prepare()
                        // Several items play once each so the STATE_ENDED listener can report
                        // completion; a lone item loops because there is nothing to advance to.
                        repeatMode = if (mediaItems.size > 1) {
                            Player.REPEAT_MODE_OFF  // 多个媒体项，播放一次
                        } else {
                            Player.REPEAT_MODE_ONE  // 单个媒体项，循环播放
                        }
                        addListener(object : Player.Listener {
                            override fun onPlaybackStateChanged(playbackState: Int) {
                                if (playbackState == Player.STATE_ENDED) {
                                    // This is the virtual position captured at bind time, not the
                                    // real index.
                                    onVideoComplete(position)
                                }
                            }

                            override fun onPlayerError(error: PlaybackException) {
                                super.onPlayerError(error)
                                error.printStackTrace()
                            }
                        })
                    }
                    container.addView(playerView)
                }
            }
        }

        /** 开始播放当前项（重置到开头并播放） */
        fun startVideo() {
            if (isVideoItem) {
                currentPlayer?.apply {
                    // Seeking first makes each start replay from the beginning rather than resume.
                    seekTo(0)
                    playWhenReady = true
                }
            }
        }

        /** 停止播放 */
        fun stopVideo() {
            if (isVideoItem) {
                // Only pauses, keeping the prepared player so a later startVideo can reuse it
                // without rebuilding.
                currentPlayer?.playWhenReady = false
            }
        }

        /** 释放当前 ViewHolder 的播放器 */
        fun releasePlayer() {
            currentPlayer?.release()
            currentPlayer = null
        }

        private fun loadImage(imageView: ImageView, path: String) {
            try {
                // decodeFile returns null for an unreadable file, which leaves the ImageView empty
                // rather than throwing.
                val bitmap = BitmapFactory.decodeFile(path)
                imageView.setImageBitmap(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val container = FrameLayout(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        return ViewHolder(container)
    }

    /** 存储每个 position 对应的 ViewHolder 引用 */
    private val viewHolders = mutableMapOf<Int, ViewHolder>()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // 计算真实的媒体项索引（用于无限滚动模拟）
        val realPosition = getRealPosition(position)
        // Lets startVideoAt and stopAllVideos reach the holder for a virtual position.
        viewHolders[position] = holder
        holder.bind(
            mediaItems[realPosition],
            position,
            onVideoComplete,
            onItemClick,
            playerInstances
        )
    }

    override fun getItemCount(): Int = virtualCount

    /**
     * 根据虚拟位置计算真实的媒体项索引
     */
    private fun getRealPosition(virtualPosition: Int): Int {
        // An empty list also gives a count of 0, so binding never reaches this path; the guard
        // keeps the modulo from dividing by zero.
        if (mediaItems.isEmpty()) return 0
        if (mediaItems.size == 1) return 0
        // For example, virtual position 1501 with 3 items maps to 1501 % 3 = 1.
        return virtualPosition % mediaItems.size
    }

    /**
     * 根据虚拟位置获取真实位置（供外部调用）
     */
    fun getRealPositionForExternal(virtualPosition: Int): Int {
        return getRealPosition(virtualPosition)
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        // 清理映射
        viewHolders.entries.find { it.value === holder }?.let {
            viewHolders.remove(it.key)
        }
        holder.stopVideo()
    }

    /** 释放所有播放器 */
    fun releaseAllPlayers() {
        // Releases the position-keyed players first, then clears each holder's own reference so
        // later calls see no player.
        playerInstances.values.forEach { it.release() }
        playerInstances.clear()
        viewHolders.values.forEach { it.releasePlayer() }
        viewHolders.clear()
    }

    /**
     * 停止所有正在播放的视频
     */
    fun stopAllVideos() {
        viewHolders.values.forEach { it.stopVideo() }
    }

    /**
     * 在指定虚拟位置开始播放（从0开始）
     */
    fun startVideoAt(position: Int) {
        val realPosition = getRealPosition(position)
        // getOrNull yields null for an empty list, so nothing starts; image positions are skipped
        // as well.
        if (mediaItems.getOrNull(realPosition) is CarouselMediaItem.Video) {
            // 找到对应的 ViewHolder 并开始播放
            viewHolders[position]?.startVideo()
        }
    }
}
