/*
 * An audio or video device reference that reports its id, its names, whether it is default or
 * removed, and whether it captures or renders.
 */
package com.pelmebex.sip

interface IDevice : IReference {
    val type: Type?

    val id: Int

    val driverName: String?

    val name: String?

    val isDefault: Boolean

    val isRemoved: Boolean

    val isCapture: Boolean

    val isRender: Boolean

    @Throws(OperationError::class)
    fun setDefault()

    enum class Type {
        AUDIO,
        VIDEO
    }
}
