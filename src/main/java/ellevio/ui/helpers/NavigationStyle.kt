/*
 * Shared navigation bar styles for edge-to-edge setup, built from scrims, transparency or a tinted
 * color.
 */
package ellevio.ui.helpers

import android.graphics.Color
import androidx.activity.SystemBarStyle
import androidx.core.graphics.blue
import androidx.core.graphics.green
import androidx.core.graphics.red

@Suppress("DEPRECATION")
object NavigationStyle {
    val light = SystemBarStyle.light(DefaultLightScrim, DefaultDarkScrim)

    val dark = SystemBarStyle.dark(DefaultDarkScrim)

    /**
     * Alpha 230 of 255 is about 90% opaque, and the same tint is used in light and dark modes.
     */
    fun ofLight(color: Int) = Color.argb(230, color.red, color.green, color.blue).let {
        SystemBarStyle.light(it, it)
    }

    val transparent = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
    val transparentOnDark = SystemBarStyle.dark(Color.TRANSPARENT)

    val settings = Color.argb(230, 238, 238, 238).let {
        SystemBarStyle.light(it, it)
    }

    /**
     * auto chooses the light or dark scrim from the system night mode.
     */
    val auto = SystemBarStyle.auto(
        DefaultLightScrim, DefaultDarkScrim
    )
}
