package ellevio.messenger

import kotlinx.serialization.Serializable
import ellevio.utils.contains

@Serializable
class AppSettings {

    @Serializable
    class SipSettings(
        val dtmfMode: DialMode = DialMode.RFC2833,
        val dtmfPayload: Int = 96,
        val rtpPort: Port = Port.DEFAULT_RTP,
        val useSRTP: Boolean = false,
        val jitterBufferMode: JitterBufferMode = JitterBufferMode.ADAPTIVE,
        val jitterBufferSizeMilliseconds: Int = 200,
        val qualityUpdatePeriodMilliseconds: Long = 2000,
        val checkConnectionType: Boolean = true,
        val enableAec: Boolean = false,
        val enableVideo: Boolean = true,
        val keepAlive: Boolean = false,
        val useAutoConfig: Boolean = true,
        val autoConfig: ConnectionConfig = ConnectionConfig(
            localPort = Port.RANDOM_LOCAL
        ).applyRandomLocal(),
        val userConfig: ConnectionConfig = ConnectionConfig(),
    ) : java.io.Serializable {

        fun getConfig(
            failedConfig: ConnectionConfig?,
            skipStaticPort: Int?,
            sipShowTCP: Boolean
        ): ConnectionConfig? {

            val customConfig = userConfig.applyFeatures(sipShowTCP, useSRTP)
            // With auto config off, the user config is always returned and failedConfig is
            // ignored.
            if (useAutoConfig.not()) return customConfig

            val generatedConfig = autoConfig.applyFeatures(sipShowTCP, useSRTP)

            if (failedConfig == null) return generatedConfig

            val possibleConfigs = mutableListOf(generatedConfig)
            // The user config is added only when it differs from the generated one, so the same
            // config is never retried twice.
            if (generatedConfig.isSame(customConfig).not()) possibleConfigs.add(customConfig)

            testConfigs.forEach { config ->
                val updated = config.applyFeatures(sipShowTCP, useSRTP).applyRandomLocal()
                if(possibleConfigs.contains { it.isSame(updated) }.not()){
                    possibleConfigs.add(updated)
                }
            }

            if(useSRTP) possibleConfigs.retainAll{ it.useTCP } //SRTP use only TCP

            var failedIndex = possibleConfigs.indexOfFirst { possibleConfig ->
                possibleConfig.isSame(failedConfig)
            }

            // If the failed config is no longer a candidate (for example, removed by the SRTP
            // filter), retrying starts from the first candidate.
            if(failedIndex == -1) return possibleConfigs.first()

            // Candidates are tried in list order, so this returns the one after the failed config,
            // or null once all are used up. A static port equal to skipStaticPort is passed over.
            for(i in failedIndex + 1 until possibleConfigs.size){
                val item = possibleConfigs[i]
                if(skipStaticPort != null && item.localPort.portStart == skipStaticPort && item.localPort.isStatic()) continue
                return item
            }
            return null
        }

        fun getDefaultConfig(sipShowTCP: Boolean): ConnectionConfig = getConfig(null, null, sipShowTCP) ?: autoConfig
    }

    companion object {
        val DEFAULT = AppSettings()

        private val testConfigs  = listOf(
            ConnectionConfig(),
            ConnectionConfig(useTCP = true),
            ConnectionConfig(localPort = Port(5061, 5061), useTCP = true),
        )
    }
}
