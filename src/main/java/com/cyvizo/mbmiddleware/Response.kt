package com.cyvizo.mbmiddleware

data class Header(
    val id: Int,
    val service: String,
    val method: String,
    val client: String? = ""
)

/**
 * A service's answer to one request: data on success, error on failure.
 */
data class Response(
    val header: Header,
    val data: Any? = null,
    val error: Exception? = null
)

fun Response.toWebResponse(): WebResponse = WebResponse(
    header.id,
    header.service,
    header.method,
    header.client,
    data,
    error?.message
)

/**
 * An event a service sends to the page without a request.
 */
data class MBEvent(
    val service: String,
    val method: String,
    val data: Any? = null
)

/**
 * What the page receives: type is "response" or "event".
 */
data class WebResult(
    val type: String,
    val data: Any
)
