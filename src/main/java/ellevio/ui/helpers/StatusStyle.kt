/*
 * Transparent status bar styles: light gives dark icons, dark gives light icons.
 */
package ellevio.ui.helpers

import android.graphics.Color
import androidx.activity.SystemBarStyle

@Suppress("DEPRECATION")
object StatusStyle {
    val light = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)

    val dark = SystemBarStyle.dark(Color.TRANSPARENT)
}
