/*
 * Bundles an on/off flag, an optional file path and a native double-array consumer.
 */
package ru.ok.android.webrtc.kws

import org.webrtc.NativeDoubleArrayConsumer

data class KeywordSpotterParams(
    val isEnabled: Boolean,
    val filePath: String?,
    val consumer: NativeDoubleArrayConsumer.Consumer,
)
