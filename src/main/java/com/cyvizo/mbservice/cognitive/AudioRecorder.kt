/*
 * Captures the microphone on a background thread and, on request, saves a fixed length of it to a
 * file. getInstance gives one shared recorder. createDefaultAudio must run before startRecord,
 * which otherwise returns without doing anything. The record thread passes each buffer to the
 * amplitude listener and to writePcm; writePcm counts down pcmBytesLeft and, at zero, closes the
 * file through finishPcm, which posts the finish listener to the main thread. The pcm fields are
 * touched by that thread and by callers, so the methods using them are synchronized on the
 * recorder, and dispose ends everything in order.
 */
package com.cyvizo.mbservice.cognitive

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import kotlin.math.sqrt

/**
 * Reads the microphone as 16 kHz mono 16-bit PCM. While recording it reports each buffer's
 * amplitude (its RMS over full scale, 0 to 1); recordDurationPCM also writes the next seconds of
 * it to a .pcm file.
 */
class AudioRecorder private constructor(context: Context) {

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val AUDIO_FOLDER_NAME = "TempAudios"

        @Volatile
        private var instance: AudioRecorder? = null

        fun getInstance(context: Context): AudioRecorder {
            // Double-checked locking: the volatile read skips the lock once instance is set, and
            // the second check inside the lock keeps two racing callers from building two
            // recorders.
            return instance ?: synchronized(this) {
                instance ?: AudioRecorder(context.applicationContext).also { instance = it }
            }
        }
    }

    private val appContext = context
    private val mainHandler = Handler(Looper.getMainLooper())
    private var audioRecord: AudioRecord? = null
    private var bufferSize = 0
    private var onAmplitudeUpdateListener: OnAmplitudeUpdateListener? = null

    /**
     * Volatile so the record thread's loop sees the false written by dispose on another thread.
     */
    @Volatile
    private var isRecording = false
    private var recordThread: Thread? = null

    /** The timed recording in progress: its file, bytes still to write and listener. */
    private var pcmOutput: FileOutputStream? = null
    private var pcmFile: File? = null
    private var pcmBytesLeft = 0L
    private var onRecordFinishListener: OnRecordFinishListener? = null

    fun setOnAmplitudeUpdateListener(listener: OnAmplitudeUpdateListener?) {
        onAmplitudeUpdateListener = listener
    }

    @SuppressLint("MissingPermission")
    fun createDefaultAudio() {
        // getMinBufferSize can return a small size or a negative error code, and coerceAtLeast
        // turns either into at least 2048 bytes, which is 1024 samples or 64 ms at 16 kHz.
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING).coerceAtLeast(2048)
        audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
    }

    fun startRecord() {
        val record = audioRecord ?: return
        // Ignores a second start and an AudioRecord whose construction failed.
        if (isRecording || record.state != AudioRecord.STATE_INITIALIZED) return
        record.startRecording()
        isRecording = true
        recordThread = Thread {
            val buffer = ByteArray(bufferSize)
            while (isRecording) {
                val len = record.read(buffer, 0, buffer.size)
                // Reads of zero bytes or error codes are skipped and the loop keeps polling until
                // isRecording turns false.
                if (len <= 0) continue
                // The amplitude listener runs on this record thread, not on the main thread.
                onAmplitudeUpdateListener?.onAmplitudeUpdate(amplitude(buffer, len))
                writePcm(buffer, len)
            }
        }.apply { start() }
    }

    /**
     * Writes the next duration seconds of the microphone to a new .pcm file and then calls the
     * listener on the main thread. A recording already running is finished as interrupted.
     */
    @Synchronized
    fun recordDurationPCM(duration: Int, onRecordFinishListener: OnRecordFinishListener) {
        // Any timed recording still open is closed first, and its listener hears isInterrupted
        // true.
        finishPcm(true)
        val folder = File(appContext.getExternalFilesDir(null), AUDIO_FOLDER_NAME)
        folder.mkdirs()
        // Bytes reach this file only while startRecord's thread is reading.
        pcmFile = File(folder, "${System.currentTimeMillis()}.pcm")
        pcmOutput = FileOutputStream(pcmFile!!)
        // Bytes to write are seconds times 16000 samples times 2 bytes; 3 seconds gives 96000
        // bytes.
        pcmBytesLeft = duration.toLong() * SAMPLE_RATE * 2
        this.onRecordFinishListener = onRecordFinishListener
        // A duration of zero or less closes the empty file at once and reports it as not
        // interrupted.
        if (pcmBytesLeft <= 0) finishPcm(false)
    }

    @Synchronized
    private fun writePcm(buffer: ByteArray, len: Int) {
        val output = pcmOutput ?: return
        // The last buffer is cut to the bytes still owed, so 500 bytes left of a 2048-byte read
        // writes 500 and the file holds exactly the asked duration.
        val count = minOf(len.toLong(), pcmBytesLeft).toInt()
        output.write(buffer, 0, count)
        pcmBytesLeft -= count
        if (pcmBytesLeft <= 0) finishPcm(false)
    }

    @Synchronized
    private fun finishPcm(isInterrupted: Boolean) {
        // Returns when no timed recording is open, so calls from dispose or a repeated finish do
        // nothing.
        val output = pcmOutput ?: return
        output.close()
        val path = pcmFile!!.absolutePath
        // Path and listener are copied to locals before the fields are cleared, because the posted
        // block runs later, when the fields may already hold a new recording.
        val listener = onRecordFinishListener
        pcmOutput = null
        pcmFile = null
        onRecordFinishListener = null
        mainHandler.post { listener?.onRecordFinish(path, isInterrupted) }
    }

    private fun amplitude(buffer: ByteArray, len: Int): Double {
        var sum = 0.0
        val samples = len / 2
        for (i in 0 until samples) {
            // Little-endian 16-bit sample: the low byte is masked to unsigned and the high byte
            // keeps its sign, so bytes 0x00 and 0x80 give -32768.
            val sample = (buffer[2 * i].toInt() and 0xff) or (buffer[2 * i + 1].toInt() shl 8)
            sum += sample.toDouble() * sample
        }
        // RMS divided by 32768 gives 0 to 1, with a buffer of all -32768 giving exactly 1.0; a
        // one-byte read has no whole sample and gives 0.0.
        return if (samples == 0) 0.0 else sqrt(sum / samples) / 32768.0
    }

    /**
     * Stops the microphone and releases it; a timed recording in progress ends as interrupted.
     */
    fun dispose() {
        isRecording = false
        // Waits up to one second for the thread to leave its loop before the AudioRecord it reads
        // is stopped and released.
        recordThread?.join(1000)
        recordThread = null
        finishPcm(true)
        audioRecord?.let {
            if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) it.stop()
            it.release()
        }
        audioRecord = null
        onAmplitudeUpdateListener = null
    }
}
