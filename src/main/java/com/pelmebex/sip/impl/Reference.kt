/*
 * Holds a native object pointer together with one owned reference, which delete releases and then
 * sets the pointer to zero. The withRef helpers bracket a closure with AddRef and ReleaseRef, so
 * the object stays alive while the closure runs even if another thread deletes this wrapper
 * meanwhile. Pointer reads and swaps are synchronized on the wrapper.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.IReference
import com.pelmebex.sip.OperationError

internal open class Reference(ptr: Long): IReference {
	private var mDeleted = false
	private var mPtr = ptr

	protected fun finalize() {
		// Logs a leak message when the wrapper is collected without delete having been called.
		assertInDebug(mDeleted) { "#leaked - ${this::class.simpleName}" }
	}

	@Synchronized
	override fun delete() {
		assertInDebug(!mDeleted) { "#reference redeleted - ${this::class.simpleName}" }
		mDeleted = true

		val ptr = mPtr
		mPtr = 0L
		MangoSIP.IReference_ReleaseRef(ptr)
	}

	@Synchronized
	fun getPthis(): Long = mPtr

	@Synchronized
	fun addRef(): Int = MangoSIP.IReference_AddRef(mPtr)

	@Throws(OperationError::class)
	override fun queryInterface(guid: String?): IReference? = withRefOrThrow { pthis -> MangoSIP.QueryInterface(pthis, guid) }

	// high skill functionality - don't use it, if you don't know what it do
	// if we need to switch from C++ ptr1 to C++ ptr2, we call attach(ptr2): the old pointer is released
	@Synchronized
	open fun attach(newPtr: Long) {
		if (mPtr != newPtr) {
			// delete releases the old pointer and sets the deleted flag, so the flag is cleared
			// again for the newly attached pointer.
			delete()
			mPtr = newPtr
			mDeleted = false
		}
	}

	@Synchronized
	internal fun ownRef(): Long {
		val ptr = mPtr
		MangoSIP.IReference_AddRef(ptr)
		return ptr
	}

	internal fun unownRef(ptr: Long): Int {
		return MangoSIP.IReference_ReleaseRef(ptr)
	}

	val isRefValid: Boolean
		get() = getPthis() != 0L

	@Throws(OperationError::class)
	fun <R> withRefOrThrow(closure: (pthis: Long) -> R): R {
		val pthis = ownRef()
		if (pthis == 0L) {
			// invalid reference
			throw OperationError(200008)
		}
		return try {
			closure(pthis)
		} finally {
			unownRef(pthis)
		}
	}

	fun <R> withRef(default: R, closure: (pthis: Long) -> R): R {
		val pthis = ownRef()
		// On a zero pointer the closure is skipped and the default is returned, so callers get a
		// fallback instead of an exception.
		if (pthis == 0L) return default
		return try {
			closure(pthis)
		} finally {
			unownRef(pthis)
		}
	}

	fun <R> withRef(closure: (pthis: Long) -> R) {
		val pthis = ownRef()
		if (pthis == 0L) return
		try {
			closure(pthis)
		} finally {
			unownRef(pthis)
		}
	}
}
