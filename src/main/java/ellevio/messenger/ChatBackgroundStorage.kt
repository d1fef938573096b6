/*
 * Turns a chat background setting string into an ImageView drawable, and a bundled drawable id
 * back into such a string. An empty string means the plain background color. "resource:" plus an
 * index picks one of the bundled drawables, and any other value goes to MediaLoader.
 * valueFromImageResId writes the same format that setChatBackground reads.
 */
package ellevio.messenger

import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import ellevio.singletons.Log
import ellevio.singletons.MediaLoader
import ellevio.ui.elements.TileDrawable

object ChatBackgroundStorage {
    private const val RESOURCE_SCHEMA = "resource:"

    val chatBackgrounds = arrayOf(
        R.drawable.chat_background_01,
        R.drawable.chat_background_02,
        R.drawable.chat_background_03,
        R.drawable.chat_background_04,
        R.drawable.chat_background_05,
        R.drawable.chat_background_06,
        R.drawable.chat_background_07
    )

    /**
     * True for values that resolve to a bundled image or the plain color rather than going through
     * MediaLoader.
     */
    fun isEmbeddedBackground(value: String): Boolean {
        return value.isEmpty() || value.startsWith(RESOURCE_SCHEMA)
    }

    /**
     * The JVM name keeps this wrapper from clashing with the extension below, which compiles to
     * the same parameter list.
     */
    @JvmName("setChatBackgroundOf")
    fun setChatBackground(view: ImageView, value: String) = view.setChatBackground(value)

    fun ImageView.setChatBackground(value: String) {

        try {
            if (value.isEmpty()) {
                setImageDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.chat_background)))
            } else if (value.startsWith(RESOURCE_SCHEMA)) {
                // The array lookup runs before the range check, so a negative or too-large index
                // throws and falls to the catch. For example, "resource:1" gives index 1 and a
                // repeating tile, while "resource:5" sets the drawable directly.
                val id = value.substringAfter(RESOURCE_SCHEMA).toInt()
                val drawable = chatBackgrounds[id]
                if (id >= 0 && id < 3) {
                    val src = ContextCompat.getDrawable(context, drawable)!!
                    val tile = TileDrawable(src, Shader.TileMode.REPEAT)
                    setImageDrawable(tile)
                } else {
                    setImageResource(drawable)
                }
            } else {
                MediaLoader.displayMediaImage(value, this, null, true)
            }
        } catch (o_O: Throwable) {
            Log.e(javaClass.simpleName, o_O.message)
            setImageDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.chat_background)))
        }
    }

    /**
     * For example, chat_background_03 sits at index 2 and gives "resource:2"; a null or unknown id
     * gives an empty string, which setChatBackground shows as the plain color.
     */
    fun valueFromImageResId(@DrawableRes resId: Int?): String {
        return if (resId != null && chatBackgrounds.indexOf(resId) != -1)
            "$RESOURCE_SCHEMA${chatBackgrounds.indexOf(resId)}"
        else ""
    }
}
