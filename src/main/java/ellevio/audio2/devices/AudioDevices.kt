/*
 * Defines the app's audio-route model: AudioDevice values, the coarse AudioDeviceType with its
 * icons and labels, and the mappings to and from AudioDeviceInfo type codes. The companion holds
 * the DEVICE_NONE sentinel, ordered type lists for voice, video, ringing and speaker routing, and
 * a localized label for each system type. The AudioDevices contract lets callers read the active
 * and available devices, activate one device or a default, and deactivate. Listener receives
 * active-device and device-list changes, and Detector is a start/stop component that reports a
 * device's state.
 */
package ellevio.audio2.devices

import android.media.AudioDeviceInfo
import com.pelmebex.talker.App
import com.pelmebex.talker.R

interface AudioDevices {

    companion object {

        /**
         * This value is built from NONE, so its id and systemType are both TYPE_UNKNOWN and its
         * name is the audio_route_none string.
         */
        val DEVICE_NONE = AudioDeviceType.NONE.toDevice(null)

        // приоритет для голосового звонка
        val DEVICE_VOICE_PRIORITY = arrayOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_HEARING_AID,
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_BLE_BROADCAST,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE,
            AudioDeviceInfo.TYPE_DOCK,
            AudioDeviceInfo.TYPE_HDMI,
            AudioDeviceInfo.TYPE_HDMI_ARC,
            AudioDeviceInfo.TYPE_HDMI_EARC,
            AudioDeviceInfo.TYPE_TELEPHONY,
            AudioDeviceInfo.TYPE_LINE_ANALOG,
            AudioDeviceInfo.TYPE_LINE_DIGITAL,
            AudioDeviceInfo.TYPE_FM,
            AudioDeviceInfo.TYPE_AUX_LINE,
            AudioDeviceInfo.TYPE_IP,
            AudioDeviceInfo.TYPE_BUS
        )

        // приоритет для видеозвонка
        val DEVICE_VIDEO_PRIORITY = arrayOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_USB_DEVICE,

            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_HEARING_AID,

            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_BLE_BROADCAST,

            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE,
            AudioDeviceInfo.TYPE_DOCK,
            AudioDeviceInfo.TYPE_HDMI,
            AudioDeviceInfo.TYPE_HDMI_ARC,
            AudioDeviceInfo.TYPE_HDMI_EARC,
            AudioDeviceInfo.TYPE_TELEPHONY,
            AudioDeviceInfo.TYPE_LINE_ANALOG,
            AudioDeviceInfo.TYPE_LINE_DIGITAL,
            AudioDeviceInfo.TYPE_FM,
            AudioDeviceInfo.TYPE_AUX_LINE,
            AudioDeviceInfo.TYPE_IP,
            AudioDeviceInfo.TYPE_BUS
        )

        /**
         * Shares the same array instance as DEVICE_VIDEO_PRIORITY. That list differs from the
         * voice order only by placing the built-in speaker, BLE speaker and BLE broadcast ahead of
         * the earpiece; both lists start with wired and USB types, followed by Bluetooth and
         * hearing aids.
         */
        val DEVICE_RINGING_PRIORITY = DEVICE_VIDEO_PRIORITY

        /**
         * Holds only the loudspeaker-like outputs, in the same relative order as the video list,
         * with the earpiece left out and the list ending at TYPE_HDMI_EARC.
         */
        val DEVICE_SPEAKER_PRIORITY = arrayOf(
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_BLE_BROADCAST,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE,
            AudioDeviceInfo.TYPE_DOCK,
            AudioDeviceInfo.TYPE_HDMI,
            AudioDeviceInfo.TYPE_HDMI_ARC,
            AudioDeviceInfo.TYPE_HDMI_EARC
        )

        /**
         * Accepts null; null and any type not listed here, such as TYPE_DOCK or TYPE_HDMI, yield
         * the literal "unknown" rather than a resource string. Each label is read through
         * App.instance.
         */
        fun deviceTypeName(type: Int?) = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> App.instance.getString(R.string.audio_route_earpiece)
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> App.instance.getString(R.string.audio_route_speaker)
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> App.instance.getString(R.string.audio_route_wired_headset)
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET -> App.instance.getString(R.string.audio_route_bluetooth_headset)
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE -> App.instance.getString(R.string.audio_route_usb_headset)
            // Hearing aids get their own label here, even though fromSystemType maps them to NONE.
            AudioDeviceInfo.TYPE_HEARING_AID -> App.instance.getString(R.string.audio_route_hearing_aid)
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_BLE_BROADCAST -> App.instance.getString(R.string.audio_route_bluetooth_speaker)
            else -> "unknown"
        }
    }

    /**
     * Equality is structural over all four fields, so two devices with the same id but different
     * names or types are not equal.
     */
    data class AudioDevice(
        val id: Int,
        val name: String,
        val type: AudioDeviceType,
        val systemType: Int
    )

    /**
     * A coarse route category used for icons and labels; several system types collapse into each
     * value other than NONE.
     */
    enum class AudioDeviceType {
        NONE,
        WIRED_HEADSET,
        BLUETOOTH,
        EARPIECE,
        SPEAKER;

        /**
         * Every when over this enum is exhaustive, so adding a constant requires a new branch in
         * each of them.
         */
        val iconResId: Int
            get() = when (this) {
                EARPIECE -> R.drawable.icon_sound_earpiece
                SPEAKER -> R.drawable.icon_sound_speaker
                WIRED_HEADSET -> R.drawable.icon_sound_wired
                BLUETOOTH -> R.drawable.icon_sound_bt
                NONE -> R.drawable.icon_sound_none
            }

        val roundIconResId: Int
            get() = when (this) {
                EARPIECE -> R.drawable.icon_sound_earpiece_call
                SPEAKER -> R.drawable.icon_sound_speaker_call
                WIRED_HEADSET -> R.drawable.icon_sound_wired_call
                BLUETOOTH -> R.drawable.icon_sound_bt_call
                NONE -> R.drawable.icon_sound_none_call
            }

        val nameResId: Int
            get() = when (this) {
                EARPIECE -> R.string.audio_route_earpiece
                SPEAKER -> R.string.audio_route_speaker
                WIRED_HEADSET -> R.string.audio_route_wired_headset
                // Bluetooth gets the audio_route_bluetooth_unknown label, not the headset label
                // that deviceTypeName returns for Bluetooth types.
                BLUETOOTH -> R.string.audio_route_bluetooth_unknown
                NONE -> R.string.audio_route_none
            }

        fun displayName(): String = App.instance.getString(nameResId)

        /**
         * BLUETOOTH maps back only to TYPE_BLUETOOTH_SCO, so a round trip through fromSystemType
         * is lossy: TYPE_BLUETOOTH_A2DP becomes BLUETOOTH and then TYPE_BLUETOOTH_SCO.
         */
        private fun toSystemType(): Int = when (this) {
            EARPIECE -> AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            SPEAKER -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            WIRED_HEADSET -> AudioDeviceInfo.TYPE_WIRED_HEADSET
            BLUETOOTH -> AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            NONE -> AudioDeviceInfo.TYPE_UNKNOWN
        }

        /**
         * The system type code doubles as the id. For example, SPEAKER.toDevice(null) has id and
         * systemType TYPE_BUILTIN_SPEAKER and takes the speaker label.
         */
        fun toDevice(name: String?): AudioDevice =
            AudioDevice(toSystemType(), name ?: displayName(), this, toSystemType())

        val autoLockScreen: Boolean
            get() = this == EARPIECE

        companion object {
            /**
             * USB devices and wired headphones count as WIRED_HEADSET, and every Bluetooth and BLE
             * type, speakers included, counts as BLUETOOTH. Null, TYPE_UNKNOWN and any unlisted
             * type, such as TYPE_HEARING_AID or TYPE_HDMI, become NONE.
             */
            fun fromSystemType(type: Int?): AudioDeviceType = when (type) {
                null,
                AudioDeviceInfo.TYPE_UNKNOWN -> NONE
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> EARPIECE
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE,
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> SPEAKER
                AudioDeviceInfo.TYPE_USB_ACCESSORY,
                AudioDeviceInfo.TYPE_USB_DEVICE,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_WIRED_HEADSET -> WIRED_HEADSET
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLE_SPEAKER,
                AudioDeviceInfo.TYPE_BLE_BROADCAST -> BLUETOOTH
                else -> NONE
            }
        }
    }

    interface Listener {
        /**
         * The absence of a device is reported as DEVICE_NONE rather than null.
         */
        fun onActiveDeviceChanged(device: AudioDevice)
        fun onDeviceListChanged(devices: List<AudioDevice>)
    }

    interface Detector {

        fun interface Listener {
            fun onStateChanged(device: AudioDevice)
        }

        fun start()
        fun stop()

        companion object {
            const val UPDATE_DELAY = 500L
        }
    }

    val active: AudioDevice

    fun activateDefault(video: Boolean)

    fun activate(device: AudioDevice)

    fun getSpeakerDevice(): AudioDevice

    fun getNotSpeakerDevice(): AudioDevice?

    val ringingDevice: AudioDevice

    val available: List<AudioDevice>

    fun deactivate()
}
