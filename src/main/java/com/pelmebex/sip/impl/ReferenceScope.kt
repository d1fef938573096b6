/*
 * Collects references so they can be deleted together. release deletes them in the reverse of
 * registration order, and releaseNow deletes one early and drops it from the batch.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.IReference

internal class ReferenceScope {
	private val refs = mutableListOf<IReference>()

	fun <T: IReference?> deferRelease(ref: T): T {
		if (ref != null) refs.add(ref)
		return ref
	}

	fun <T: IReference?> releaseNow(ref: T): T {
		if (ref != null) {
			refs.remove(ref)
			ref.delete()
		}
		return ref
	}

	fun release() {
		for ((_, ref) in refs.withIndex().reversed()) {
			ref.delete()
		}
		refs.clear()
	}
}
