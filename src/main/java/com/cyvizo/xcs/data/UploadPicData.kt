package com.cyvizo.xcs.data

import java.io.Serializable

/**
 * What a scanned desktop QR code gives for sending the corrected photo: where to upload (baseUrl
 * with uToken), the file, and the status endpoint (url) with the transfer id and device sn.
 */
data class UploadPicData(
    val baseUrl: String,
    val uToken: String,
    val file: String,
    val id: String,
    val url: String,
    val sn: String
) : Serializable
