/*
 * Runs background tasks on one lazily created, process-wide thread pool whose size follows the CPU
 * count. getThreadPollProxy builds the proxy once, using double-checked locking on the volatile
 * field. The proxy's execute builds a ThreadPoolExecutor on the first task, or again after the
 * executor has been shut down, and then hands the task to it.
 */
package com.velvefen.manager.utils

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * @describe：管理线程工具类
 */
object ThreadManager {


    @Volatile
    private var mThreadPollProxy: ThreadPollProxy? = null

    /**
     * 创建单例模式的线程池代理对象
     * @return
     */
    fun getThreadPollProxy(): ThreadPollProxy {
            // The first check skips the lock once the proxy exists. The second check, inside the
            // lock, stops two racing threads from each building a proxy.
            if (mThreadPollProxy == null) {
                synchronized(ThreadPollProxy::class.java) {
                    if (mThreadPollProxy == null) {
                        //cpu个数
                        val cpuCount = Runtime.getRuntime().availableProcessors()
                        //线程池个数
                        val corePoolSize = cpuCount + 1
                        //线程池最大个数
                        val maximumPoolSize = cpuCount * 2
                        //保持存活时间
                        val keepAliveTime: Long = 1000
                        // With 4 processors this gives a core size of 5 and a maximum of 8.
                        // Threads above the core size end after 1000 ms idle.
                        mThreadPollProxy = ThreadPollProxy(corePoolSize, maximumPoolSize, keepAliveTime)
                    }
                }
            }
            return mThreadPollProxy!!
        }

    /**
     * 线程代理类
     */
    class ThreadPollProxy(
        private val mCorePoolSize: Int,
        private val mMaximumPoolSize: Int,
        private val mKeepAliveTime: Long
    ) {
        private var poolExecutor: ThreadPoolExecutor? = null

        /**
         * 执行任务
         * @param r 任务
         */
        @Synchronized
        fun execute(r: Runnable?) {
            // Synchronized, so two callers cannot each create an executor. A shut-down executor is
            // replaced, not reused.
            if (poolExecutor == null || poolExecutor!!.isShutdown) {
                //创建一个线程池
                /*
                 * 1.corePoolSize 核心池的大小
                 * 2.maximumPoolSize 线程池最大线程数
                 * 3.keepAliveTime 表示线程在被终止前最大的空闲时间
                 * 4.unit 时间单位
                 * 5.workQueue 任务队列，是一个阻塞队列，用来存储等待执行的任务
                 * 6.threadFactory 线程创建的工厂
                 */
                poolExecutor = ThreadPoolExecutor(
                    mCorePoolSize, mMaximumPoolSize, mKeepAliveTime,
                    TimeUnit.MILLISECONDS, LinkedBlockingQueue(), Executors.defaultThreadFactory()
                )
            }
            // The work queue is unbounded, so once all core threads are busy, new tasks wait in
            // the queue instead of adding threads up to the maximum. A null task makes
            // ThreadPoolExecutor.execute throw.
            poolExecutor!!.execute(r)
        }
    }
}
