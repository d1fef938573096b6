/*
 * Lets the user switch audio output among the devices known to the injected AudioMediator.
 * toggleAudio reads the available and active devices. With few devices it jumps straight to
 * another one; otherwise it builds a bottom sheet listing every device, with the active one's icon
 * tinted, and tapping an entry activates that device.
 */
package ellevio.audio2

import android.app.Dialog
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.cocosw.bottomsheet.BottomSheet
import com.pelmebex.talker.R
import ellevio.audio2.devices.AudioDevices
import ellevio.utils.suppress
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

object AudioUiHelper {
    fun toggleAudio(context: Context) {
        val audioMediator = injekt.get<AudioMediator>()
        val audios = audioMediator.devices.available
        val active = audioMediator.devices.active
        when {
            // Three or more devices need a choice, so a menu is shown. With two devices the other
            // one is activated directly, and if no device has an id different from the active one,
            // nothing happens.
            audios.size > 2 -> getAudioOutputMenu(context, audioMediator).show()
            else -> {
                audios
                    .firstOrNull { it.id != active.id }
                    ?.let { audioDevice ->
                        audioMediator.devices.activate(audioDevice)
                    }
            }

        }
    }
    private fun getAudioOutputMenu(context: Context, audioMediator: AudioMediator): Dialog {
        val available = audioMediator.devices.available
        val active = audioMediator.devices.active
        return BottomSheet.Builder(context, R.style.BottomSheet_StyleDialog)
            .title(R.string.call_sound)
            .apply {
                for(audioDevice in available){
                    // When this icon lookup yields null, the entry is listed by name only.
                    val drawable = suppress { context.getDrawable(audioDevice.type.iconResId) }
                    when {
                        drawable == null -> sheet(audioDevice.id, audioDevice.name)
                        audioDevice.id == active.id -> {
                            // Tint the icon of the active device with the accent color
                            val wdr = DrawableCompat.wrap(drawable!!.mutate()).mutate()
                            DrawableCompat.setTint(wdr, ContextCompat.getColor(context,R.color.accent))
                            sheet(audioDevice.id, wdr, audioDevice.name)
                        }
                        else -> {
                            sheet(audioDevice.id, drawable!!, audioDevice.name)
                        }
                    }
                }
            }
            .listener { _, which: Int ->
                available.firstOrNull { it.id == which }?.run {
                    // Entries were added with the device id as item id, so which maps the tapped
                    // entry back to its device; an id matching no device is ignored.
                    audioMediator.devices.activate(this)
                }
            }
            .build()
    }
}
