/*
 * Holds the animoji settings (enabled flag, model path, value consumer) and sends them to the
 * native peer connection factory on its executor when they change, also reporting them to the stat
 * handle and core. setEnabled does nothing while the data supplier is disabled. Nothing reaches
 * native code while enabled is still null, so a consumer set beforehand is only sent after the
 * first accepted setEnabled.
 */
package ru.ok.android.webrtc.animoji

import org.webrtc.NativeDoubleArrayConsumer
import ru.ok.android.webrtc.SharedPeerConnectionFactory
import ru.ok.android.webrtc.animoji.render.api.AnimojiDataSupplierInterface
import ru.ok.android.webrtc.animoji.stats.AnimojiStatHandle

class AnimojiNativeControl(
    private val core: AnimojiCore,
    private val peerConnectionFactory: SharedPeerConnectionFactory,
    private val dataSupplier: AnimojiDataSupplierInterface,
    private val statHandle: AnimojiStatHandle,
) {
    /**
     * Null until the first accepted setEnabled call; applySettings skips the native and core
     * updates while it is null.
     */
    var enabled: Boolean? = null
        private set
    var configFilePath: String = ""
        private set

    var consumerProp: NativeDoubleArrayConsumer.Consumer = DEFAULT_CONSUMER
        set(value) {
            // Only a different consumer triggers a new push.
            if (field != value) {
                field = value
                applySettings()
            }
        }

    fun setEnabled(enabled: Boolean) {
        if (!dataSupplier.enabled()) return

        val externalPath = dataSupplier.getModelPath()
        // A changed model path alone still re-applies, even when the flag is unchanged.
        if (this.enabled == enabled && configFilePath == externalPath) return
        this.enabled = enabled
        configFilePath = externalPath
        applySettings()
    }

    fun setConsumer(consumer: NativeDoubleArrayConsumer.Consumer) {
        consumerProp = consumer
    }

    private fun applySettings() {
        statHandle.onMlParams(enabled, configFilePath)
        enabled?.let {
            // The task reads configFilePath and consumerProp when it runs, not when it is
            // submitted, so it sends whatever values are current at that moment.
            peerConnectionFactory.executor.submit { pushAnimojiParams(it) }

            core.onMyAnimojiSettingsChanged(it)
        }
    }

    private fun pushAnimojiParams(enabled: Boolean) {
        peerConnectionFactory.factory.setAnimojiParams(
            enabled,
            configFilePath,
            consumerProp
        )
    }

    companion object {
        // Default consumer that discards the values it receives
        private val DEFAULT_CONSUMER = NativeDoubleArrayConsumer.Consumer { }
    }
}
