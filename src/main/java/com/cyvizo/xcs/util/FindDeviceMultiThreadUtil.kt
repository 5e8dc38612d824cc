/*
 * Scans the last octet of an IPv4 address range for reachable hosts. Each scan fills a shared
 * queue with 255 addresses, and 24 worker threads take addresses from it, ping each one and report
 * hits through callback. The last worker to exit calls finish once.
 */
package com.cyvizo.xcs.util

import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

object FindDeviceMultiThreadUtil {

    /**
     * The capacity equals the 255 addresses queued, so the filling puts do not block after clear.
     */
    private val queueList = LinkedBlockingQueue<String>(255)

    @Volatile
    private var isStop:Boolean = false

    private const val THREAD_COUNT = 24

    fun findDevice(ip:String, timeOut:Int, callback:(ip:String)->Unit, finish:()->Unit){
        queueList.clear()
        val substring = ip.substring(0, ip.lastIndexOf("."))
        for (i in 1..255){
            queueList.put("${substring}.${i}")
        }
        isStop = false
        val count = AtomicInteger()
        val time = System.currentTimeMillis()
        for (i in 1..THREAD_COUNT){
            thread {
                while (!isStop){
                    // poll instead of take so a worker never blocks on an emptied queue
                    val ipAddress = queueList.poll() ?: break
                    if(ping(ipAddress, timeOut)){
                        // The callback runs on a worker thread and may run concurrently with other
                        // calls.
                        callback(ipAddress)
                    }
                }
                // Only the 24th worker to finish, by empty queue or stop, calls finish.
                if(count.incrementAndGet() == THREAD_COUNT){
                    finish()
                    println("查找结束时间 ${System.currentTimeMillis()-time}")
                }
            }
        }
    }

    fun stopDiscovery(){
        // Workers check the flag only between pings, so pings in flight complete first.
        isStop = true
    }

    private fun ping(ipAddress:String, timeOut:Int):Boolean{
        val time = System.currentTimeMillis()
        // Blocks for up to timeOut milliseconds.
        val result = InetAddress.getByName(ipAddress).isReachable(timeOut)
        println("ping time $ipAddress  = ${result} ${System.currentTimeMillis()-time}")
        return result
    }

}
