/*
 * Wraps another request body and reports progress as a percentage while each chunk passes through
 * to the real sink. writeTo reads the total length, and the inner body then writes into a buffered
 * forwarding sink that counts bytes.
 */
package com.cyvizo.mbservice.upload

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

class ProgressRequestBody(private val mRequestBody: RequestBody, private val onProgress: ((Long) -> Unit)?) : RequestBody() {

    var mCurrentLength: Long = 0
    var mTotalLength: Long = 0

    override fun contentLength(): Long {
        return mRequestBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return mRequestBody.contentType()
    }

    override fun writeTo(sink: BufferedSink) {
        mTotalLength = contentLength()
        val progressSink = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                mCurrentLength += byteCount
                // The percentage rounds down: chunks of 300, 300 and 400 out of 1000 report 30, 60
                // and 100.
                onProgress?.invoke(mCurrentLength * 100 / mTotalLength)
                super.write(source, byteCount) // 千万别落了这行代码！
            }
        }
        val bufferedSink = progressSink.buffer()
        mRequestBody.writeTo(bufferedSink)
        // The flush pushes the bytes still held in the buffer through progressSink.
        bufferedSink.flush()
    }
}
