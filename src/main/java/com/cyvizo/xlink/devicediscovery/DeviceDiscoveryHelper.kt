package com.cyvizo.xlink.devicediscovery

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object DeviceDiscoveryHelper {
    /**
     * Runs the sends, the receive loops and the handling of each message; the loops block a thread
     * each while they listen.
     */
    val threadPool: ExecutorService = Executors.newCachedThreadPool()
}
