/*
 * Submits blocks to one shared pool of twice the processor count threads, each returning a Future.
 */
package ellevio.utils

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object BackgroundExecutor {
    var executor: ExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2)

    fun<T> submit(task: () -> T): Future<T> {
        return executor.submit(Callable { task() })
    }
}
