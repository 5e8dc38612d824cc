/*
 * Runs the splash screen inside a given root view. On flavors starting with "c10s" it hides the
 * children, goes full screen and shows a static drawable. Otherwise it sizes the VideoView to 16:9
 * from the screen size, then plays a start clip followed by an endlessly repeated loop clip. init
 * must run first, because it sets the context and video view the other methods use. The lifecycle
 * methods only touch the video outside the c10s flavors, and after dispose they do nothing.
 */
package com.cyvizo.xcs.util.splash

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.cyvizo.xcs.DeviceManager
import com.cyvizo.xcs.R
import com.cyvizo.xcs.common.XCSContext

class SplashHelper {

    /**
     * Flips once, when the start clip completes; every later completion just restarts the loop
     * clip.
     */
    private var isPlayLoop = false

    private var context: Context? = null

    private var videoView: VideoView? = null

    private var videoPath = ""

    fun init(rootView: ViewGroup?) {
        initView(rootView)
    }

    private fun initView(rootView: ViewGroup?) {
        videoView = rootView?.findViewById(R.id.videoView)

        rootView?.context?.let {
            context = it

            // Only the children are hidden; the root itself stays visible to show the splash
            // background.
            if (XCSContext.flavor.startsWith("c10s")) {
                for (i in 0 until rootView.childCount) {
                    rootView.getChildAt(i)?.visibility = View.GONE
                }

                if(rootView.context is Activity) {
                    ImmersionBar.with(rootView.context as Activity).hideBar(BarHide.FLAG_HIDE_BAR).fullScreen(true).init()
                }

                rootView.setBackgroundResource(R.drawable.c10s_layer_splash)
            } else {
                videoView?.visibility = View.VISIBLE

                if (rootView.context is Activity) {
                    // If no screen size is returned, the video is neither sized nor started.
                    DeviceManager.getSmartScreenSize()?.let { size ->
                        val videoWidth: Int
                        // Portrait uses 1.386 times the screen width and landscape 0.735. A
                        // 1080-wide portrait screen gives 1496 wide and 841 high.
                        if (size.x < size.y) {
                            videoWidth = (1f * size.x * 1.386).toInt()
                        } else {
                            videoWidth = (1f * size.x * 0.735).toInt()
                        }

                        val rate = (9f / 16f)
                        val videoHeight: Int = (videoWidth * rate).toInt()
                        val layoutParams = videoView?.layoutParams
                        layoutParams?.width = videoWidth
                        layoutParams?.height = videoHeight

                        videoView?.layoutParams = layoutParams

                        initVideoPlayer()
                    }
                }
            }
        }
    }

    private fun setVideoUriAndPlay(res: Int) {
        if (!XCSContext.flavor.startsWith("c10s")) {
            // Builds an android.resource URI from the package name and the raw resource id.
            videoPath = "android.resource://${context?.packageName}/$res"
            val uri = Uri.parse(videoPath)
            videoView?.setVideoURI(uri)

            videoView?.start()
        }
    }


    fun onPause() {
        if (!XCSContext.flavor.startsWith("c10s")) {
            videoView?.pause()
        }
    }

    fun onStop() {
        if(!XCSContext.flavor.startsWith("c10s")) {
            videoView?.stopPlayback()
        }
    }

    fun onResume() {
        if(!XCSContext.flavor.startsWith("c10s")) {
            videoView?.start()
        }
    }

    private fun initVideoPlayer() {
        setVideoUriAndPlay(R.raw.app_start)
        // Play the start video once, then switch to the looping video
        videoView?.setOnCompletionListener(MediaPlayer.OnCompletionListener {
            // The loop URI is still set, so start() replays the loop clip from its end.
            if (isPlayLoop) {
                videoView?.start()
            } else {
                isPlayLoop = true
                playLoopVideo()
            }
        })
    }

    private fun playLoopVideo() {
        if(isPlayLoop) {
            setVideoUriAndPlay(R.raw.app_loop)
        }
    }

    fun dispose() {
        try {
            // Errors while stopping are swallowed. The view reference is cleared regardless, so
            // later lifecycle calls become no-ops.
            if (!XCSContext.flavor.startsWith("c10s")) {
                videoView?.stopPlayback()
                videoView?.suspend()
            }
            videoView = null
        } catch (ex: Throwable) {

        }
    }
}
