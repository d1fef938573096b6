/*
 * Resolves colors and strings from resources for Views, Fragments and Activities, builds a
 * TextPaint from a text appearance style, and looks up strings whose id may be unset. The Fragment
 * variants use requireContext, so they throw when the fragment is not attached.
 */
package ellevio.utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.pelmebex.talker.R

@ColorInt
fun View.colorById(@ColorRes resId: Int): Int {
    return ContextCompat.getColor(context, resId)
}

// wrapper for callsite simplification
fun View.stringById(@StringRes resId: Int): String {
    return resources.getString(resId)
}

@ColorInt
fun Fragment.colorById(@ColorRes resId: Int): Int {
    return ContextCompat.getColor(requireContext(), resId)
}

// wrapper for callsite simplification
fun Fragment.stringById(@StringRes resId: Int): String {
    return requireContext().resources.getString(resId)
}

@ColorInt
fun Activity.colorById(@ColorRes resId: Int): Int {
    return ContextCompat.getColor(this, resId)
}

// wrapper for callsite simplification
fun Activity.stringById(@StringRes resId: Int): String {
    return resources.getString(resId)
}

fun Context.textPaintFromStyle(resourceId: Int): TextPaint {
    val textAppearance = obtainStyledAttributes(resourceId, R.styleable.TextAppearance)

    try {
        // An explicit fontFamily wins. Otherwise the android:typeface enum maps 1, 2 and 3 to
        // sans, serif and monospace, and 0 or an absent value falls back to the app's medium font
        // family string.
        val typefaceName = textAppearance.getString(
            R.styleable.TextAppearance_android_fontFamily
        ) ?: when (textAppearance.getInt(R.styleable.TextAppearance_android_typeface, 0)) {
            1 -> "sans"
            2 -> "serif"
            3 -> "monospace"
            else -> resources.getString(R.string.fontFamily_medium)
        }
        // Missing attributes give a size of 0 and black text.
        val textSize = textAppearance.getDimension(
            R.styleable.TextAppearance_android_textSize, 0f
        )
        val textColor = textAppearance.getColor(
            R.styleable.TextAppearance_android_textColor, Color.BLACK
        )
        return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(typefaceName, Typeface.NORMAL)
            this.textSize = textSize
            this.color = textColor
        }
    } finally {
        // Recycling in finally releases the TypedArray even when a read throws.
        textAppearance.recycle()
    }
}

fun Resources.getStringSafe(@StringRes id: Int): String? {
    // Ids of 0 or below, as used for an unset resource, give null instead of a lookup that would
    // throw.
    return if (id > 0)
        getString(id)
    else
        null
}
