/*
 * Enumerates the two named channel kinds plus an UNKNOWN value.
 */
package com.cyvizo.xcs.aoa

enum class ChannelType {
    INSTRUCTION,
    FILE_STREAM,
    UNKNOWN
}
