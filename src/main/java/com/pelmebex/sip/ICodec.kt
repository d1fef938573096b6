/*
 * Describes a codec reference with a type, name, description, enabled flag and priority, plus
 * untyped parameters that setParam and getParam address by integer id.
 */
package com.pelmebex.sip

interface ICodec : IReference {
    val type: Type?

    val name: String

    val description: String

    var isEnabled: Boolean

    var priority: Int

    @Throws(OperationError::class)
    fun setParam(param: Int, value: Any?)

    @Throws(OperationError::class)
    fun getParam(param: Int): Any?

    enum class Type {
        UNKNOWN,
        AUDIO,
        VIDEO
    }

    companion object {
        /**
         * The only parameter id declared here; because values are Any?, the caller must pass
         * whatever type the id expects.
         */
        const val PARAM_OPUS_CONFIG: Int = 1
    }
}
