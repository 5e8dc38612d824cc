/*
 * Measures an activity window's frame rate from FrameMetrics callbacks, keeps running statistics,
 * and can record one sample per update interval into a CSV file, with an optional overlay that
 * shows the value and has start and stop buttons. Each callback adds to a frame counter. Once the
 * update interval has passed, updateFps turns the count into an FPS value, then feeds the
 * min/max/average statistics, the recording list and the overlay text. All state lives in
 * singleton fields. The listener and the overlay updates run through the main-thread handler.
 * startMonitoring must come first, or nothing ever changes, and the same activity should be passed
 * to the stop and hide calls.
 */
package com.cyvizo.xcs.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.FrameMetrics
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cyvizo.xcs.logging.XCSLog
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

object FpsMonitor {
    private const val TAG = "FpsMonitor"
    
    /**
     * Set only after the listener is registered, so a window that is null leaves monitoring off
     * and a later call can try again.
     */
    private var isMonitoring = false
    private var currentFps = 0f
    private var averageFps = 0f
    /**
     * Starts at MAX_VALUE so the first positive sample always becomes the minimum; getMinFps
     * returns MAX_VALUE until then.
     */
    private var minFps = Float.MAX_VALUE
    private var maxFps = 0f
    /**
     * Counts frames seen since the last FPS calculation, including dropped frames reported by the
     * callback; it is reset to zero at each calculation and on stop.
     */
    private val frameCount = AtomicLong(0)
    private var lastFrameTime = 0L
    /**
     * In milliseconds; updateFps multiplies it by 1,000,000 to compare against nanosecond
     * differences.
     */
    private var updateInterval = 1000L // 更新间隔1秒
    private var frameMetricsListener: Window.OnFrameMetricsAvailableListener? = null
    
    private var fpsContainer: LinearLayout? = null
    private var fpsTextView: TextView? = null
    private var startRecordButton: Button? = null
    private var stopRecordButton: Button? = null
    /**
     * Bound to the main looper, so frame callbacks and UI updates posted through it run on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var isVisible = false
    
    // FPS记录相关变量
    private var isRecording = false
    /**
     * Used only for the elapsed seconds shown in the overlay, while recordStartTime below anchors
     * the CSV timestamps.
     */
    private var recordingStartTime = 0L
    /**
     * Holds one FPS value per completed update interval while recording; it is cleared on each new
     * recording and by resetStats.
     */
    private val recordedFps = mutableListOf<Float>()
    private var recordStartTime = 0L
    private var recordEndTime = 0L
    
    /**
     * 获取当前FPS
     */
    fun getCurrentFps(): Float = currentFps
    
    /**
     * 获取平均FPS
     */
    fun getAverageFps(): Float = averageFps
    
    /**
     * 获取最低FPS
     */
    fun getMinFps(): Float = minFps
    
    /**
     * 获取最高FPS
     */
    fun getMaxFps(): Float = maxFps
    
    /**
     * 是否正在记录
     */
    fun isRecording(): Boolean = isRecording
    
    /**
     * 是否支持FPS监控
     */
    fun isSupported(): Boolean {
        // Returns true unconditionally.
        return true
    }
    
    /**
     * 开始监控FPS
     */
    fun startMonitoring(activity: Activity) {
        // A second call is ignored, so only one listener is ever registered at a time.
        if (isMonitoring) {
            XCSLog.w(TAG, "FPS监控已在运行中")
            return
        }
        
        try {
            val window = activity.window
            if (window != null) {
                frameMetricsListener = Window.OnFrameMetricsAvailableListener { 
                    _, frameMetrics, dropCount ->
                    XCSLog.d(TAG, "FrameMetrics回调触发 - 帧数: ${frameCount.get()}, 丢弃帧数: $dropCount")
                    // Dropped frames are added here and updateFps then adds one more, so a
                    // callback reporting 2 drops counts as 3 frames.
                    frameCount.addAndGet(dropCount.toLong())
                    updateFps(frameMetrics)
                }
                // Passing mainHandler makes the callbacks run on the main thread, where the other
                // state updates also happen.
                window.addOnFrameMetricsAvailableListener(frameMetricsListener!!, mainHandler)
                isMonitoring = true
                XCSLog.d(TAG, "FPS监控已启动")
            }
        } catch (e: Exception) {
            XCSLog.e(TAG, "启动FPS监控失败", e)
        }
    }
    
    /**
     * 停止监控FPS
     */
    fun stopMonitoring(activity: Activity) {
        if (!isMonitoring) {
            return
        }
        
        try {
            val window = activity.window
            if (window != null && frameMetricsListener != null) {
                window.removeOnFrameMetricsAvailableListener(frameMetricsListener!!)
            }
            
            // Clearing lastFrameTime and frameCount makes the next start begin a fresh measuring
            // window, while the current, min, max and average values are kept.
            isMonitoring = false
            frameMetricsListener = null
            lastFrameTime = 0L
            frameCount.set(0)
            XCSLog.d(TAG, "FPS监控已停止")
        } catch (e: Exception) {
            XCSLog.e(TAG, "停止FPS监控失败", e)
        }
    }
    
    /**
     * 显示FPS显示UI
     */
    fun showFpsDisplay(activity: Activity) {
        // This check runs on the caller's thread, but isVisible is only set inside the posted
        // block, so two calls made before that block runs can both pass.
        if (isVisible) {
            XCSLog.w(TAG, "FPS显示UI已存在")
            return
        }
        
        activity.runOnUiThread {
            try {
                // 创建FPS显示容器
                fpsContainer = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundColor(Color.parseColor("#80000000"))
                    setPadding(20, 10, 20, 10)
                }
                
                // 创建FPS文本显示
                fpsTextView = TextView(activity).apply {
                    text = "FPS: 0.0"
                    setTextColor(Color.WHITE)
                    textSize = 12f
                    gravity = Gravity.CENTER
                }
                
                // 创建开始记录按钮
                startRecordButton = Button(activity).apply {
                    text = "开始记录"
                    setTextColor(Color.WHITE)
                    textSize = 10f
                    setBackgroundColor(Color.parseColor("#4CAF50"))
                    setPadding(15, 8, 15, 8)
                    minHeight = 40
                    // The button states are refreshed after the recording flag changes, so only
                    // the action that makes sense stays enabled.
                    setOnClickListener {
                        XCSLog.d(TAG, "开始记录按钮被点击")
                        startRecording()
                        updateButtonStates()
                    }
                }
                
                // 创建停止记录按钮
                stopRecordButton = Button(activity).apply {
                    text = "停止记录"
                    setTextColor(Color.WHITE)
                    textSize = 10f
                    setBackgroundColor(Color.parseColor("#F44336"))
                    setPadding(15, 8, 15, 8)
                    minHeight = 40
                    setOnClickListener {
                        XCSLog.d(TAG, "停止记录按钮被点击")
                        // Stopping also writes the CSV into this activity's external files
                        // directory.
                        stopRecording(activity)
                        updateButtonStates()
                    }
                }
                
                // 添加到容器
                fpsContainer?.addView(fpsTextView)
                fpsContainer?.addView(startRecordButton)
                fpsContainer?.addView(stopRecordButton)
                
                // 设置布局参数到应用窗口左上角
                val layoutParams = WindowManager.LayoutParams().apply {
                    width = WindowManager.LayoutParams.WRAP_CONTENT
                    height = WindowManager.LayoutParams.WRAP_CONTENT
                    type = WindowManager.LayoutParams.TYPE_APPLICATION
                    // Not focusable, so key input stays with the activity underneath the overlay.
                    flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    format = PixelFormat.TRANSLUCENT
                    // Anchored to the top-left corner, with x and y as pixel offsets from that
                    // corner.
                    gravity = Gravity.TOP or Gravity.START
                    x = 50
                    y = 100
                }
                
                // 添加到应用窗口
                val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                windowManager.addView(fpsContainer, layoutParams)
                
                // Set only after addView succeeds, so a failed add leaves the overlay marked as
                // hidden.
                isVisible = true
                updateButtonStates()
                XCSLog.d(TAG, "FPS显示UI已显示在应用窗口左上角")
            } catch (e: Exception) {
                XCSLog.e(TAG, "显示FPS监控UI失败", e)
            }
        }
    }
    
    /**
     * 隐藏FPS显示UI
     */
    fun hideFpsDisplay(activity: Activity) {
        if (!isVisible) {
            return
        }
        
        activity.runOnUiThread {
            try {
                // 从窗口管理器移除FPS显示容器
                if (fpsContainer != null) {
                    val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    windowManager.removeView(fpsContainer)
                    // Dropping the references turns the null-safe updates in updateFpsDisplay and
                    // updateButtonStates into no-ops.
                    fpsContainer = null
                    fpsTextView = null
                    startRecordButton = null
                    stopRecordButton = null
                }
                
                isVisible = false
                XCSLog.d(TAG, "FPS显示UI已隐藏")
            } catch (e: Exception) {
                XCSLog.e(TAG, "隐藏FPS监控UI失败", e)
            }
        }
    }
    
    /**
     * 更新按钮状态
     */
    private fun updateButtonStates() {
        // Posted to the main thread because the buttons may only be touched there.
        mainHandler.post {
            startRecordButton?.isEnabled = !isRecording
            stopRecordButton?.isEnabled = isRecording
            
            // 视觉反馈
            startRecordButton?.setBackgroundColor(
                if (isRecording) Color.parseColor("#888888") else Color.parseColor("#4CAF50")
            )
            stopRecordButton?.setBackgroundColor(
                if (isRecording) Color.parseColor("#F44336") else Color.parseColor("#888888")
            )
        }
    }
    
    /**
     * 开始记录FPS数据
     */
    fun startRecording() {
        if (isRecording) {
            XCSLog.w(TAG, "FPS记录已在运行中")
            return
        }
        
        // Earlier samples are discarded, so each recording starts empty.
        recordedFps.clear()
        recordStartTime = System.currentTimeMillis()
        recordingStartTime = System.currentTimeMillis()
        isRecording = true
        
        XCSLog.d(TAG, "开始记录FPS数据")
    }
    
    /**
     * 停止记录FPS数据
     */
    fun stopRecording(activity: Activity): Boolean {
        // Returns false without writing anything when no recording is active.
        if (!isRecording) {
            XCSLog.w(TAG, "FPS记录未在运行")
            return false
        }
        
        recordEndTime = System.currentTimeMillis()
        isRecording = false
        
        XCSLog.d(TAG, "停止记录FPS数据，共记录${recordedFps.size}个数据点")
        
        // 汇总记录统计
        val (min, max, avg) = getRecordStats()
        val recordedDataCount = getRecordedDataCount()
        val minStr = "%.1f".format(min)
        val maxStr = "%.1f".format(max)
        val avgStr = "%.1f".format(avg)
        val stats = "停止记录FPS数据\n数据点: $recordedDataCount" +
                "\n最小值: $minStr" +
                "\n最大值: $maxStr" +
                "\n平均值: $avgStr"
        
        
        // 保存数据到文件
        val filePath = saveFpsDataToFile(activity)
        
        
        if (filePath != null) {
            XCSLog.d(TAG, "FPS数据已保存到: $filePath")
        }
        
        // Returns true even when there were no samples or the file could not be written.
        return true
    }
    
    /**
     * 保存FPS数据到文件
     */
    fun saveFpsDataToFile(activity: Activity): String? {
        // With no samples there is nothing to write, and timeStep below would divide by zero.
        if (recordedFps.isEmpty()) {
            XCSLog.w(TAG, "没有FPS记录数据可保存")
            return null
        }
        
        try {
            // 生成文件名
            val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            val timestamp = dateFormat.format(Date())
            val fileName = "fps_data_$timestamp.csv"
            
            // 获取外部存储目录
            val externalDir = activity.getExternalFilesDir(null)
            // The file goes into the app-specific external files directory. The name has
            // one-second resolution, so two saves within the same second target the same file
            // name.
            val file = File(externalDir, fileName)
            
            // 写入CSV文件
            FileWriter(file).use { writer ->
                writer.write("时间戳,FPS值\n")
                // Timestamps are spread evenly over the recording span rather than taken when each
                // sample was made. For example, a 10,000 ms span with 10 samples gives rows at
                // start, start+1000 and so on.
                val timeStep = (recordEndTime - recordStartTime).toFloat() / recordedFps.size
                recordedFps.forEachIndexed { index, fps ->
                    val timestamp = recordStartTime + (index * timeStep).toLong()
                    writer.write("$timestamp,$fps\n")
                }
            }
            
            XCSLog.d(TAG, "FPS数据已保存到: ${file.absolutePath}")
            return file.absolutePath
        } catch (e: IOException) {
            XCSLog.e(TAG, "保存FPS数据失败", e)
            return null
        }
    }
    
    /**
     * 获取记录的FPS统计信息
     */
    fun getRecordStats(): Triple<Float, Float, Float> {
        // An empty recording yields zeros instead of a minimum of MAX_VALUE or an average of NaN.
        if (recordedFps.isEmpty()) {
            return Triple(0f, 0f, 0f)
        }
        
        val min = recordedFps.minOrNull() ?: 0f
        val max = recordedFps.maxOrNull() ?: 0f
        val avg = recordedFps.average().toFloat()
        return Triple(min, max, avg)
    }
    
    /**
     * 获取记录的数据点数量
     */
    fun getRecordedDataCount(): Int = recordedFps.size
    
    /**
     * 更新FPS计算
     */
    private fun updateFps(frameMetrics: FrameMetrics) {
        val currentTime = System.nanoTime()
        // The frame is counted before the first-call check, so the very first frame is included in
        // the first window.
        frameCount.incrementAndGet()
        
        // The first callback only sets the reference time, because there is no earlier time to
        // measure against.
        if (lastFrameTime == 0L) {
            lastFrameTime = currentTime
            return
        }
        
        val timeDiff = currentTime - lastFrameTime
        
        // 达到更新间隔时更新FPS
        if (timeDiff >= updateInterval * 1000000L) { // 转换为纳秒
            // The count is read and zeroed together with moving lastFrameTime, so the next window
            // starts here. For example, 60 frames over 1,000,000,000 ns gives 60 FPS, and 120
            // frames over 1,200,000,000 ns gives 100, which is capped below.
            val frames = frameCount.get()
            lastFrameTime = currentTime
            frameCount.set(0)
            
            // 计算FPS
            currentFps = (frames * 1000000000L).toFloat() / timeDiff
            
            // 限制最大FPS为90
            if (currentFps > 90f) {
                // Values above 90 are capped at 90 before they reach the statistics, the recording
                // and the display.
                currentFps = 90f
            }
            
            XCSLog.d(TAG, "计算FPS: $currentFps (帧数: $frames, 时间差: ${timeDiff / 1000000}ms)")
            
            // 如果正在记录，保存当前FPS
            if (isRecording) {
                // Exactly one sample is stored per update interval, not one per frame.
                recordedFps.add(currentFps)
            }
            
            // 更新统计信息
            updateFpsStats(currentFps)
            
            // 更新FPS显示UI
            updateFpsDisplay()
        }
    }
    
    /**
     * 更新FPS统计信息
     */
    private fun updateFpsStats(fps: Float) {
        // Zero or negative values are ignored, so they never pull the minimum or the average down.
        if (fps > 0) {
            if (fps < minFps) minFps = fps
            if (fps > maxFps) maxFps = fps
            
            // 计算移动平均FPS
            averageFps = if (averageFps == 0f) {
                // The first positive sample seeds the average so it does not ramp up from zero.
                fps
            } else {
                // Exponential moving average that weights the new sample by 10%. For example, an
                // average of 60 and a new value of 50 give 54 + 5 = 59.
                averageFps * 0.9f + fps * 0.1f
            }
        }
    }
    
    /**
     * 更新FPS显示UI
     */
    private fun updateFpsDisplay() {
        mainHandler.post {
            // While recording, the whole seconds since the start are appended, for example "FPS:
            // 58.3 [12s]".
            val statusText = if (isRecording) {
                " [${(System.currentTimeMillis() - recordingStartTime) / 1000}s]"
            } else ""
            val formattedFps = "%.1f".format(currentFps)
            fpsTextView?.text = "FPS: $formattedFps$statusText"
        }
    }
    
    /**
     * 重置FPS统计
     */
    fun resetStats() {
        // Clears measurements and recording but leaves the listener and overlay in place.
        // isRecording is set to false without saving, and recordStartTime is kept.
        currentFps = 0f
        averageFps = 0f
        minFps = Float.MAX_VALUE
        maxFps = 0f
        frameCount.set(0)
        lastFrameTime = 0L
        recordedFps.clear()
        isRecording = false
        recordingStartTime = 0L
    }
    
    /**
     * 设置更新间隔
     */
    fun setUpdateInterval(intervalMs: Long) {
        // Takes effect at the next callback, because updateFps reads the field each time.
        updateInterval = intervalMs
    }
}
