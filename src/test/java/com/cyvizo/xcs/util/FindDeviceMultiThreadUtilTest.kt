/*
 * Runs FindDeviceMultiThreadUtil.findDevice over loopback addresses and expects it to report the
 * one address with a listener and to call its finish callback exactly once.
 */
package com.cyvizo.xcs.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class FindDeviceMultiThreadUtilTest {
    /** The xapp findDevice sweep, pointed at the loopback range 127.0.0.1-255 of this machine. */
    @Test
    fun sweepFindsTheListenerAndFinishesOnce() {
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.9")).use {
            val found = ConcurrentLinkedQueue<String>()
            val finished = CountDownLatch(1)
            var finishes = 0
            FindDeviceMultiThreadUtil.findDevice("127.0.0.1", 260, { found.add(it) }, {
                finishes++
                finished.countDown()
            })
            assertTrue(finished.await(60, TimeUnit.SECONDS))
            assertTrue(found.contains("127.0.0.9"))
            assertTrue(found.all { it.startsWith("127.0.0.") })
            // A pause after the latch gives a second, late finish call time to show up before the
            // count is checked.
            Thread.sleep(100)
            assertEquals(1, finishes)
        }
    }
}
