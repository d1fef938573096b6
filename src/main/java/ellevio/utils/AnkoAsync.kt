package ellevio.utils

import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * What a task started by [async] or [doAsyncResult] gets: a weak reference to the object it was
 * started for, so the task does not keep that object alive.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * Runs [f] with the task's object on the main thread: at once when already there, else posted.
 * Returns false, running nothing, when the object is gone.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(ref) else ContextHelper.handler.post { f(ref) }
    return true
}

/**
 * Runs [task] on [executorService], by default the background one. An exception thrown by the task stays in the returned Future.
 */
fun <T> T.async(executorService: ExecutorService = BackgroundExecutor.executor, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executorService.submit<Unit> { context.task() }
}

/** [async] with its receiver passed first, as some callers write it. */
@JvmName("asyncWithReceiver")
fun <T> async(receiver: T, executorService: ExecutorService, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> =
    receiver.async(executorService, task)

/**
 * Runs [task] on [executorService]; the returned Future holds its result or its exception.
 */
fun <T, R> T.doAsyncResult(
    executorService: ExecutorService = BackgroundExecutor.executor,
    task: AnkoAsyncContext<T>.() -> R
): Future<R> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executorService.submit<R> { context.task() }
}

/** [uiThread] with its receiver passed first, as some callers write it. */
@JvmName("uiThreadOf")
fun <T> uiThread(context: AnkoAsyncContext<T>, f: (T) -> Unit): Boolean = context.uiThread(f)
