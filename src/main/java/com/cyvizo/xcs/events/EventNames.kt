/*
 * Event names, each paired with the string value sent for it.
 */
package com.cyvizo.xcs.events

enum class EventNames(val value: String) {
  photoAlignment("photoAlignment"),
  AOA_CONNECTED("aoaConnected")
}
