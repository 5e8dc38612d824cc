/*
 * Service names, each paired with its string value.
 */
package com.cyvizo.xcs.events

enum class ServiceNames(val value: String) {
    AD("ad")
}
