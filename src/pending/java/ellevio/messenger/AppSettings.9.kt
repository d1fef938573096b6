package ellevio.messenger

import java.security.InvalidParameterException
import kotlinx.serialization.Serializable

@Serializable
class AppSettings {

    companion object {


    }

    @Serializable
    enum class DialMode {
        RFC2833, SIP_INFO, INBAND;

        override fun toString(): String {
            return super.toString().replace("_".toRegex(), " ")
        }
    }

    @Serializable
    enum class JitterBufferMode {
        FIXED, ADAPTIVE
    }


    @Serializable
    data class Port(val portStart: Int, val portEnd: Int) {


        // A single fixed port other than the standard SIP ports 5060/5080
        val isStaticRandom: Boolean = isStatic && portStart != 5080 && portStart != 5060
        /**
         * Only the bounds are checked, not their order, so this can be negative. For example,
         * DEFAULT_RTP gives 65535 - 10000 = 55535.
         */
        val range: Int = portEnd - portStart

        init {
            // The accepted range is 1024 to 65535 inclusive, so ports below 1024 are rejected.
            if (1024 > portStart || portStart >= 65536)
                throw InvalidParameterException("portStart")

            if (1024 > portEnd || portEnd >= 65536)
                throw InvalidParameterException("portEnd")
        }



        val isStatic: Boolean
            get() = portStart == portEnd

        companion object {

            /**
             * A single port, so isStaticRandom is true here. DYNAMIC_LOCAL starts at 5080, so it
             * is false there.
             */
            val RANDOM_LOCAL = Port(65535, 65535)
            val DYNAMIC_LOCAL = Port(5080, 65535)
            val DEFAULT_RTP = Port(10000, 65535)
        }
    }

    fun interface ConfigChangedListener
    {
        fun onConfigChanged(oldConfig: ConnectionConfig?, newConfig: ConnectionConfig?)
    }

    @Serializable
    class SipCodec(var id: Int, var name: String, var enabled: Boolean) {
        companion object {
            val DEFAULTS = listOf<SipCodec>(
                
                SipCodec(3, "Opus", true),
                SipCodec(1, "G.711a", true),
                SipCodec(0, "G.729", true)
            )
            /**
             * These are separate instances from DEFAULTS, so changing a codec's fields in one list
             * does not affect the other.
             */
            val ALL = listOf<SipCodec>(

                SipCodec(3, "Opus", true),
                SipCodec(1, "G.711a", true),
                SipCodec(0, "G.729", true)
            )
        }
    }

    @Serializable
    class SipSettings (
        private val dtmfMode: DialMode = DialMode.RFC2833,
        private val dtmfPayload: Int = 0x60,
        private val rtpPort: Port = Port.DEFAULT_RTP,
        private val useSRTP: Boolean = false,
        private val jitterBufferMode: JitterBufferMode = JitterBufferMode.ADAPTIVE,
        private val jitterBufferSizeMilliseconds: Int = 200,
        private val qualityUpdatePeriodMilliseconds: Long = 2000L,
        private val checkConnectionType: Boolean = true,
        private val enableAec: Boolean = false,
        private val enableVideo: Boolean = true,
        private val keepAlive: Boolean = false,
        private val useAutoConfig: Boolean = true,
        private val autoConfig: ConnectionConfig = ConnectionConfig(Port.RANDOM_LOCAL).applyRandomLocal(),
        private val userConfig: ConnectionConfig = ConnectionConfig()
    ): java.io.Serializable {
        companion object {
            /**
             * Each of the three ports is paired with the flag pairs (false,false), (false,true)
             * and (true,false). Both flags true is never tested.
             */
            private val testConfigs = listOf<ConnectionConfig>(
                ConnectionConfig(Port.RANDOM_LOCAL, false, false),
                ConnectionConfig(Port.RANDOM_LOCAL, false, true),
                ConnectionConfig(Port.RANDOM_LOCAL, true, false),
                ConnectionConfig(Port.DYNAMIC_LOCAL, false, false),
                ConnectionConfig(Port.DYNAMIC_LOCAL, false, true),
                ConnectionConfig(Port.DYNAMIC_LOCAL, true, false),
                ConnectionConfig(Port(5080, 5080), false, false),
                ConnectionConfig(Port(5080, 5080), false, true),
                ConnectionConfig(Port(5080, 5080), true, false)
            )
            const val MAX_SIMULTANEOUS_CALLS = 6
            /**
             * Counted in seconds, 90 × 24 × 3600 = 7,776,000, which is 90 days.
             */
            const val REGISTER_TIMEOUT = 90 * 24 * 3600
            const val REGISTER_UPDATE_PERIOD = 300
        }

    }

}
