/*
 * Holds one reply for a service method; code defaults to 0 without a message, else 1.
 */
package com.cyvizo.mbmiddleware

data class WebResponse(
    val id: Int,
    val service: String,
    val method: String,
    val client: String? = "",
    val data: Any? = null,
    val message: String? = null,
    val code: Int = if (message.isNullOrEmpty()) 0 else 1
)
