package com.cyvizo.xcs_cpp_module

/**
 * What each XcsCppModule call answers: code 0 is success, data holds the named outputs of the call
 * and message tells what went wrong. The native side builds it through this constructor.
 */
data class Result(
    val code: Int,
    val data: Map<String, Any?>?,
    val message: String?
)
