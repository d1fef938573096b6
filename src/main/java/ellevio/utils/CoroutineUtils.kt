/*
 * Feeds callback-style results into channels and continuations, launches blocks on fresh scopes
 * for chosen dispatchers, and checks which looper the calling thread is running on.
 */
package ellevio.utils

import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resumeWithException

/**
 * A non-null error closes the channel with that cause and drops the element; otherwise the element
 * is offered without suspending.
 */
fun<E> Channel<E>.trySendValueOrError(element: E, error: Throwable?) {
    if (error != null) {
        close(error)
    } else {
        trySend(element)
    }
}

/**
 * Resumes with the error if there is one; otherwise with the value when it is a T, with Unit when
 * T accepts Unit, and else fails with a TypeCastException that names both types.
 */
@Suppress("UNCHECKED_CAST")
inline fun<reified T> CancellableContinuation<*>.resumeWithResultOrFailure(value: Any?, error: Throwable?) {
    if (error != null) {
        resumeWithException(error)
    } else if (value is T) {
        (this as CancellableContinuation<T>).resume(value, null)
    } else if (Unit is T) {
        (this as CancellableContinuation<Unit>).resume(Unit, null)
    } else {
        resumeWithException(TypeCastException("Unexpected type: ${value?.javaClass?.name ?: "(null)"} is not ${T::class.java.name}"))
    }
}

/**
 * Each call builds a new scope with no parent, so the job is not cancelled along with any caller's
 * lifecycle.
 */
fun launchOnMain(block: suspend CoroutineScope.() -> Unit) {
    CoroutineScope(Dispatchers.Main).launch(block = block)
}

fun launchOnIO(block: suspend CoroutineScope.() -> Unit): Job {
    return CoroutineScope(Dispatchers.IO).launch(block = block)
}

fun launchOn(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job {
    return CoroutineScope(context).launch(block = block)
}

fun async(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job {
    return CoroutineScope(context).launch(block = block)
}

/**
 * withContext(Dispatchers.Main, block) — runs block on the main thread
 */
suspend fun CoroutineScope.uiThread(block: suspend CoroutineScope.() -> Unit) = withContext(Dispatchers.Main, block)

/** [uiThread] with its scope passed first, as some callers write it. */
@JvmName("uiThreadIn")
suspend fun uiThread(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit) = scope.uiThread(block)

/**
 * require throws IllegalArgumentException when the call is made off the main looper, and a thread
 * with no looper also fails.
 */
fun Any.requireMainThread(methodName: String) {
    require(Looper.myLooper() == Looper.getMainLooper()) {
        "поток ${javaClass.simpleName}.$methodName НЕ совпадает с mainLooper"
    }
}

fun Any.requireNotMainThread(methodName: String) {
    require(Looper.myLooper() != Looper.getMainLooper()) {
        "поток ${javaClass.simpleName}.$methodName совпадает с mainLooper"
    }
}

fun Any.requireThread(looper: Looper, message: String) {
    require(Looper.myLooper() == looper) { message }
}
