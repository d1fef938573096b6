/*
 * Forwards getter-named and receiver-first calls to the package's properties and extensions, and
 * adds a few window and toolbar helpers. These helpers set the status bar colour, lay the content
 * under a transparent status bar and size a toolbar from the theme. A logging wrapper turns any
 * Throwable into null. Where a plain function would compile to the same static JVM signature as an
 * extension in this file, it gets its own JVM name.
 */
package ellevio.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TimePicker
import androidx.activity.OnBackPressedCallback
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.RecyclerView
import ellevio.singletons.Log
import java.io.File
import java.util.concurrent.ExecutorService
import kotlin.reflect.KClass

// Callers write some properties of this package in their getter form (getX() or x.getX()), and
// some extension functions with the receiver passed first; these forward to them. Where a caller
// writes both forms, the second one has its own JVM name.

fun getCurrentStackTrace(): String = currentStackTrace

fun getUiHandler(): Handler = uiHandler

fun String.getAsNormalizedPhone(): String = asNormalizedPhone

fun String.getAsFormattedPhone(): String = asFormattedPhone

fun String.getAsNormalizedRussianPhoneCode7(): String = asNormalizedRussianPhoneCode7

fun String.getAsNormalizedRussianPhoneCode8(): String = asNormalizedRussianPhoneCode8

fun String.getContainsLetters(): Boolean = containsLetters

fun String.getExtractNormalizedPhoneFromSip(): String? = extractNormalizedPhoneFromSip

fun String.getFindPhone(): String? = findPhone

/**
 * The extension above also compiles to a static getFindPhone(String), so this one is renamed to
 * avoid the clash.
 */
@JvmName("findPhoneOf")
fun getFindPhone(value: String): String? = value.findPhone

fun getStringValue(resId: Int): String = resId.stringValue

fun getColorValue(resId: Int): Int = resId.colorValue

fun getDimenValue(resId: Int): Float = resId.dimenValue

fun getFileDuration(path: String): Long = path.fileDuration

fun Any.getObjectSimpleIdentity(): String = objectSimpleIdentity

/**
 * This is renamed for the same reason: the extension above compiles to
 * getObjectSimpleIdentity(Object).
 */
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

/**
 * The JVM getter of this property is a static getNameTag(KClass). For that reason the plain
 * function further down is renamed nameTagOf.
 */
val <T : Any> KClass<T>.nameTag: String get() = getNameTag()

/** Runs [action]; an exception is logged under [tag] and gives null. */
inline fun <T> suppress(tag: String = "Utils.suppress", action: () -> T): T? =
    try {
        action()
    } catch (e: Throwable) {
        Log.e(tag, e)
        null
    }

/**
 * The message is logged under the default tag Utils.suppress.
 */
inline fun <T> suppresOrNull(action: () -> T): T? = suppress(action = action)

fun Activity.setWindowStatusBarColor(@ColorInt color: Int) {
    // The suppression covers only this assignment to the deprecated statusBarColor setter.
    @Suppress("DEPRECATION")
    window.statusBarColor = color
}

/**
 * The extension above compiles to setWindowStatusBarColor(Activity, int), the same signature as
 * this function, hence the JVM name.
 */
@JvmName("setWindowStatusBarColorOf")
fun setWindowStatusBarColor(activity: Activity, @ColorInt color: Int) = activity.setWindowStatusBarColor(color)

/** The content is laid out behind a transparent status bar; the screen pads itself by the insets. */
fun makeStatusBarTranslucent(activity: Activity) {
    // Passing false lets the content draw under the system bars. The bar then has to be
    // transparent for that content to show through.
    WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    activity.setWindowStatusBarColor(Color.TRANSPARENT)
}

/** The toolbar takes the theme's action bar height for the current configuration. */
fun Toolbar.updateToolbarMetrics() {
    val value = TypedValue()
    // Reference resolution is on, so a theme entry that points at another resource gives its final
    // value. If the theme has no actionBarSize, the toolbar is left unchanged.
    if (!context.theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)) return
    // Converts the dimension to pixels for the current display. For example, 56dp at density 2.0
    // gives 112.
    val height = TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
    minimumHeight = height
    // minimumHeight alone would not shrink a toolbar that is taller than the new height, so the
    // layout height is set as well. Before the toolbar has layout params, only the minimum
    // changes.
    layoutParams?.let {
        it.height = height
        // The params are assigned back so the view requests a new layout with the new height.
        layoutParams = it
    }
}

fun Toolbar.updateMediaToolbarMetrics() = updateToolbarMetrics()

/**
 * The nameTag property's getter already takes the name getNameTag(KClass) in this file.
 */
@JvmName("nameTagOf")
fun <T : Any> getNameTag(cls: KClass<T>): String = cls.getNameTag()

fun isInternetAvailable(context: Context?): Boolean = context.isInternetAvailable()

fun isPhoneNumber(value: String): Boolean = value.isPhoneNumber()

fun truncate(value: String, lengthLimit: Int): String = value.truncate(lengthLimit)

fun truncateWithEllipsis(value: String, desiredLength: Int): String = value.truncateWithEllipsis(desiredLength)

fun toStyledText(text: CharSequence, context: Context, appearance: Int) = text.toStyledText(context, appearance)

fun safeDelete(file: File) = file.safeDelete()

fun md5(value: String): String = value.md5()

fun simpleHash(value: String): String = value.simpleHash()

fun fromHtml(value: String): CharSequence = value.fromHtml()

fun formatFileSizeFloat(size: Long): String = size.formatFileSizeFloat()

fun getInputStreamSize(uri: Uri): Long = uri.getInputStreamSize()

fun shutdownAndAwaitTermination(executor: ExecutorService, awaitTimeoutMs: Long, forceStopTimeoutMs: Long): Boolean =
    executor.shutdownAndAwaitTermination(awaitTimeoutMs, forceStopTimeoutMs)

fun configureBackNavigation(toolbar: Toolbar, activity: AppCompatActivity, onBack: OnBackPressedCallback? = null) =
    toolbar.configureBackNavigation(activity, onBack)

fun enableBackAction(toolbar: Toolbar, enabled: Boolean) = toolbar.enableBackAction(enabled)

fun showWhenResumed(dialog: DialogFragment, lifecycle: Lifecycle, manager: FragmentManager, tag: String) =
    dialog.showWhenResumed(lifecycle, manager, tag)

fun requirePermission(activity: Activity, permission: String, requestCode: Int): Boolean =
    activity.requirePermission(permission, requestCode)

fun copyToClipboard(context: Context, label: CharSequence, text: CharSequence) = context.copyToClipboard(label, text)

fun isTablet(context: Context): Boolean = context.isTablet()

fun dpToPx(context: Context, value: Float): Float = context.dpToPx(value)

fun applyRippleBackground(view: android.view.View) = view.applyRippleBackground()

fun getFragmentActivity(context: Context): FragmentActivity? = context.getFragmentActivity()

fun saveScrollPosition(recyclerView: RecyclerView) = recyclerView.saveScrollPosition()

fun dismissKeyguard(activity: Activity): Boolean = activity.dismissKeyguard()

fun toSafeFilename(value: String, limit: Int = 127): String = value.toSafeFilename(limit)

fun addSuffixBeforeExtension(value: String, suffix: String): String = value.addSuffixBeforeExtension(suffix)

fun plusPathComponent(value: String, component: String): String = value.plusPathComponent(component)

fun toFileProviderUri(file: File, context: Context, displayName: String? = null): Uri = file.toFileProviderUri(context, displayName)

/**
 * The one-argument call inside is another overload. It is not a recursive call to this extension,
 * which takes no arguments.
 */
fun String.getMimeFromFileName(): String = getMimeFromFileName(this)

fun isNetworkFailure(error: Throwable): Boolean = error.isNetworkFailure()
