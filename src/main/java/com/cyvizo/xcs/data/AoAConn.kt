package com.cyvizo.xcs.data

/**
 * The USB link state sent to the page with the ad/aoaConnected event: whether the machine is
 * attached, and the address it reported.
 */
data class AoAConn(val connected: Boolean, val ip: String = "")
