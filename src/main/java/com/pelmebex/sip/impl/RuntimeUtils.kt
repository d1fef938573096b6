/*
 * Provides helpers for logging, diagnostics and Handler scheduling. Guarded actions log any
 * failure and swallow it. Failed assertions log a message and the current stack trace but do not
 * throw.
 */
package com.pelmebex.sip.impl

import android.os.Handler
import kotlin.reflect.KClass

internal val <T: Any> KClass<T>.nameTag: String
	get() {
		// Keeps only the text after the last dot and drops a trailing $Companion, so
		// a.b.Foo$Companion becomes Foo.
		val className = java.name
		// this is not correct for anonymous objects, but for us it is ok...
		return className.substringAfterLast(".").removeSuffix("\$Companion")
	}

internal val Any.identityHash: Int
	get() = System.identityHashCode(this)

internal val Any.objectSimpleIdentity: String
	get() = this::class.java.simpleName + "@" + Integer.toHexString(identityHash)

internal fun Long.getAsHexString(): String = java.lang.Long.toHexString(this)

/**
 * Catches every Throwable, including Errors, logs it and returns default instead.
 */
internal inline fun <R> suppressExceptions(default: R, crossinline action: () -> R) = try {
	action()
} catch (err: Throwable) {
	Log.e("Utils.suppress", err.message, err)
	default
}

@JvmName("suppressExceptions_2")
internal inline fun <T: Any> T.suppressExceptionsUnit(crossinline action: () -> Unit) {
	try {
		action()
	} catch (err: Throwable) {
		Log.e(this::class.nameTag, err.message, err)
	}
}

// a place to put a breakpoint on: throws and immediately catches a DebugBreakException
internal fun breakInDebug() {
	try {
		throw DebugBreakException()
	} catch (exception: Exception) {
	}
}

/**
 * Builds the trace from a freshly created exception, so it shows the caller's position without
 * throwing anything.
 */
internal fun getCurrentStackTrace(): String = DebugBreakException().stackTraceToString()

internal fun Throwable.getStackTraceString(): String {
	val builder = StringBuilder()
	with(builder) {
		for (trace in stackTrace) {
			append(trace.toString()).append('\n')
		}
	}
	return builder.toString()
}

internal inline fun assertInDebug(value: Boolean, lazyMessage: () -> Any = { "" }) {
	if (!value) {
		Log.e("assert", lazyMessage().toString() + "\n" + getCurrentStackTrace())
	}
}

/**
 * Logs a stack trace unless assert is true, and returns value unchanged in both cases.
 */
internal inline fun <T> assertInDebugWithDefault(value: T, assert: Boolean = false): T {
	if (!assert) {
		Log.e("assert", getCurrentStackTrace())
	}
	return value
}

internal fun Handler.postDebounced(debounceDelay: Long, r: Runnable): Boolean {
	// Removing pending posts of the same Runnable first means that, in a burst of calls, only the
	// last one runs after the delay.
	removeCallbacks(r)
	return postDelayed(r, debounceDelay)
}

internal fun Handler.postDelayed(debounceDelay: Long, r: Runnable): Boolean {
	return postDelayed(r, debounceDelay)
}
