/*
 * A media layer reference that lists codecs and devices as nullable DisposableArrayLists and turns
 * echo cancellation on with a tail value or off.
 */
package com.pelmebex.sip

interface IMediaLayer : IReference {
    val codecList: DisposableArrayList<ICodec>?

    val deviceList: DisposableArrayList<IDevice>?

    @Throws(OperationError::class)
    fun enableAEC(tail: Int)

    @Throws(OperationError::class)
    fun disableAEC()
}
