/*
 * Manages the lifecycle of a native core. An instance starts detached, start creates the native
 * core from the Kotlin-side settings through a temporary Library, and shutdown deletes it. Between
 * those calls the other methods forward to native code. With no native object, they either throw
 * OperationError or do nothing.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.IAccount
import com.pelmebex.sip.ICore
import com.pelmebex.sip.IMediaLayer
import com.pelmebex.sip.OperationError

internal class Core(ptr: Long) : Reference(ptr), ICore {

    constructor() : this(0)

    /**
     * Held on the Kotlin side so it can be edited before start, which passes this object to native
     * core creation.
     */
    override val settings = ICore.Settings(
        null, 3, "mango-android-agent", 0, null, false, false,
        false, false, 96, 5060, 65535, 5060, 65535, -1,
    )

    override fun createAccount(): IAccount {
        val ptr = ownRef()
        if (ptr == 0L) throw OperationError(200008)
        try {
            return Account(this)
        } finally {
            unownRef(ptr)
        }
    }

    override val mediaLayer: IMediaLayer?
        get() {
            val ptr = ownRef()
            if (ptr == 0L) return null
            try {
                val createdPtr = MangoSIP.ICore_GetMediaLayer(ptr)
                return if (createdPtr != 0L) MediaLayer(createdPtr) else null
            } finally {
                unownRef(ptr)
            }
        }

    override fun start() {
        val scope = ReferenceScope()
        try {
            // A core that is already attached cannot be started twice.
            if (isRefValid) throw OperationError(200001)
            // The Library is released when the scope ends, and only the returned core pointer is
            // kept, through attach.
            val library = scope.deferRelease(Library())
            val corePtr = library.createCore(settings)
            if (corePtr == 0L) throw OperationError(200018)
            attach(corePtr)
        } finally {
            scope.release()
        }
    }

    override fun shutdown() {
        val ptr = ownRef()
        if (ptr == 0L) throw OperationError(200008)
        try {
            val result = MangoSIP.ICore_Shutdown(ptr)
            // The reference is deleted before the result is checked, so it is deleted even when
            // the native shutdown reports an error.
            delete()
            if (result != 0) throw OperationError(result)
        } finally {
            unownRef(ptr)
        }
    }

    /**
     * Returns the raw native account pointer without checking it for 0.
     */
    fun createAccount(settings: IAccount.Settings?): Long {
        val ptr = ownRef()
        if (ptr == 0L) throw OperationError(200008)
        try {
            return MangoSIP.ICore_CreateAccount(ptr, settings)
        } finally {
            unownRef(ptr)
        }
    }

    override fun enableTelephoneEvents(enabled: Boolean) {
        val ptr = ownRef()
        if (ptr == 0L) return
        try {
            MangoSIP.ICore_EnableTelephoneEvents(ptr, enabled)
        } finally {
            unownRef(ptr)
        }
    }

    override fun updateNameServer(nameServer: String?) {
        // The settings copy is updated even before start, so a later start picks up the new
        // server. Only a live core is also told natively.
        if (settings.nameServer == nameServer) return
        settings.nameServer = nameServer
        val ptr = ownRef()
        if (ptr == 0L) return
        try {
            MangoSIP.ICore_UpdateNameServer(ptr, nameServer)
        } finally {
            unownRef(ptr)
        }
    }
}
