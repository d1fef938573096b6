/*
 * Wraps the native library entry point, which the no-arg constructor obtains by an interface
 * query. createCore() only returns a detached Core. The native core is made later through
 * createCore(settings), and Core.start turns its 0 result into an error.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.ICore
import com.pelmebex.sip.ILibrary
import com.pelmebex.sip.OperationError

internal class Library : Reference, ILibrary {

    constructor() : super(getInterface())

    constructor(ptr: Long) : super(ptr)

    override val version: String get() = withRef("") { MangoSIP.ILibrary_GetVersion(it) }

    override fun createCore(): ICore = Core()

    fun createCore(settings: ICore.Settings?): Long {
        val ptr = ownRef()
        if (ptr == 0L) throw OperationError(200008)
        try {
            return MangoSIP.ILibrary_CreateCore(ptr, settings)
        } finally {
            unownRef(ptr)
        }
    }

    companion object {
        private fun getInterface() = MangoSIP.QueryInterface("{89CD9209-DC2A-4EB1-997B-4B48B763F478}")
    }
}
