package ellevio.utils

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TimePicker
import androidx.annotation.ColorInt
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.RecyclerView
import ellevio.singletons.Log
import kotlin.reflect.KClass

// Callers write some properties of this package in their getter form (getX() or x.getX()); these
// forward to the properties. Where a caller also passes the receiver first, a second form with its
// own JVM name takes it that way.

fun getCurrentStackTrace(): String = currentStackTrace

fun getUiHandler(): Handler = uiHandler

fun String.getAsNormalizedPhone(): String = asNormalizedPhone

fun String.getAsFormattedPhone(): String = asFormattedPhone

fun String.getAsNormalizedRussianPhoneCode7(): String = asNormalizedRussianPhoneCode7

fun String.getAsNormalizedRussianPhoneCode8(): String = asNormalizedRussianPhoneCode8

fun String.getFindPhone(): String? = findPhone

@JvmName("findPhoneOf")
fun getFindPhone(value: String): String? = value.findPhone

fun getStringValue(resId: Int): String = resId.stringValue

fun getColorValue(resId: Int): Int = resId.colorValue

fun getDimenValue(resId: Int): Float = resId.dimenValue

fun getFileDuration(path: String): Long = path.fileDuration

fun Any.getObjectSimpleIdentity(): String = objectSimpleIdentity

@JvmName("objectSimpleIdentityOf")
fun getObjectSimpleIdentity(value: Any): String = value.objectSimpleIdentity

fun getIdentityHash(value: Any): Int = value.identityHash

fun getCompatHour(picker: TimePicker): Int = picker.compatHour

fun getCompatMinute(picker: TimePicker): Int = picker.compatMinute

fun getRootLayout(activity: Activity): ViewGroup? = activity.rootLayout

fun getToolbar(activity: Activity): Toolbar? = activity.toolbar

fun RecyclerView.getScrolledToBottom(): Boolean = scrolledToBottom

/** True when the content is taller than the list, so it can scroll. */
fun RecyclerView.getHasVerticalScroll(): Boolean = computeVerticalScrollRange() > computeVerticalScrollExtent()

val <T : Any> KClass<T>.nameTag: String get() = getNameTag()

/** Runs [action]; an exception is logged under [tag] and gives null. */
inline fun <T> suppress(tag: String = "Utils.suppress", action: () -> T): T? =
    try {
        action()
    } catch (e: Throwable) {
        Log.e(tag, e)
        null
    }

inline fun <T> suppresOrNull(action: () -> T): T? = suppress(action = action)

fun Activity.setWindowStatusBarColor(@ColorInt color: Int) {
    @Suppress("DEPRECATION")
    window.statusBarColor = color
}

@JvmName("setWindowStatusBarColorOf")
fun setWindowStatusBarColor(activity: Activity, @ColorInt color: Int) = activity.setWindowStatusBarColor(color)

/** The content is laid out behind a transparent status bar; the screen pads itself by the insets. */
fun makeStatusBarTranslucent(activity: Activity) {
    WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    activity.setWindowStatusBarColor(Color.TRANSPARENT)
}

/** The toolbar takes the theme's action bar height for the current configuration. */
fun Toolbar.updateToolbarMetrics() {
    val value = TypedValue()
    if (!context.theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)) return
    val height = TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
    minimumHeight = height
    layoutParams?.let {
        it.height = height
        layoutParams = it
    }
}

fun Toolbar.updateMediaToolbarMetrics() = updateToolbarMetrics()
