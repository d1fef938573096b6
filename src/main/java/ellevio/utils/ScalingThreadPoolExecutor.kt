/*
 * Grows the core pool one thread at a time, up to maximumPoolSize, while every core thread is
 * busy. It shrinks the pool back to the starting core size once activity falls to that size. Both
 * resizes share the poolSizeSync lock.
 */
package ellevio.utils

import java.util.concurrent.BlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ScalingThreadPoolExecutor(
    corePoolSize: Int,
    maximumPoolSize: Int,
    keepAliveTime: Long,
    unit: TimeUnit,
    workQueue: BlockingQueue<Runnable>,
    threadFactory: ThreadFactory
) : ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory) {

    private val minPoolSize: Int
    private val poolSizeSync = Any()

    init {
        minPoolSize = corePoolSize
    }

    override fun execute(command: Runnable) {
        super.execute(command)
        val currPoolSize = corePoolSize
        // ThreadPoolExecutor only adds threads above the core size when the queue refuses a task,
        // so raising the core size is what lets a busy pool start more threads.
        if (activeCount == currPoolSize && currPoolSize < maximumPoolSize) {
            synchronized(poolSizeSync) { corePoolSize = Math.min(corePoolSize + 1, maximumPoolSize) }
        }
    }

    // shrink the core pool back to its minimum once active threads drop to it
    override fun afterExecute(r: Runnable?, t: Throwable?) {
        super.afterExecute(r, t)
        synchronized(poolSizeSync) {
            if (corePoolSize == minPoolSize) {
                return
            }
            val activeThreads = activeCount
            if (activeThreads <= minPoolSize) {
                corePoolSize = minPoolSize
            }
        }
    }
}
