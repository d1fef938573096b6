/*
 * Collects extension helpers used across the app's Android screens: fragment and dialog placement
 * by class-name tag, lifecycle-deferred actions, toasts, keyboard control, themed alert dialogs,
 * debounced click listeners, unit conversion, layout-parameter accessors, version-aware Bundle and
 * Intent reads, device status queries and back navigation. The class-name tag helpers work as a
 * set: a fragment added or replaced with [replaceWithClassTag] or [addWithClassTag] under the
 * activity's supportFragmentManager, or a dialog shown through [showWithClassTag] with an
 * activity, can later be found again with [findFragmentByClassTag]. The click-once listeners share
 * two top-level variables, so a click handled by one listener can block clicks handled by another.
 * Most helpers touch views or windows and so must be called on the main thread.
 */
package ellevio.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.text.format.Formatter
import android.util.DisplayMetrics
import android.util.Size
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import java.io.Serializable
import ellevio.config.BuildType
import ellevio.singletons.Log
import ellevio.singletons.Paths
import ellevio.ui.dialogs.getLogged
import ellevio.ui.helpers.setOnMenuItemOnceClickListener

/**
 * Uses the runtime class, so each subclass logs under its own simple name rather than the name of
 * the class declaring the call.
 */
val Activity.TAG get() = javaClass.simpleName
val Fragment.TAG get() = javaClass.simpleName

/**
 * The first child of the content frame, which is the root view passed to setContentView; null when
 * no content is set yet or that root is not a ViewGroup.
 */
val Activity.rootLayout: ViewGroup?
get() =
    findViewById<ViewGroup>(android.R.id.content)
        ?.getChildAt(0) as? ViewGroup

/**
 * Looks up by the full class name of T, matching the tag written by replaceWithClassTag,
 * addWithClassTag and showWithClassTag(activity); the cast returns null if a fragment of a
 * different type holds that tag.
 */
inline fun <reified T: Fragment> FragmentActivity.findFragmentByClassTag(): T? {
    return supportFragmentManager.findFragmentByTag(T::class.java.name) as? T
}

fun <T: Fragment> FragmentTransaction.replaceWithClassTag(containerViewId: Int, fragment: T): FragmentTransaction {
    return replace(containerViewId, fragment, fragment.javaClass.name)
}

fun <T> FragmentTransaction.addWithClassTag(containerViewId: Int, fragment: T): FragmentTransaction
        where T: Fragment  {
    return add(containerViewId, fragment, fragment.javaClass.name)
}

fun <T> T.showWithClassTag(fragment: Fragment)
        where T: DialogFragment {
    // javaClass here is the dialog's class, not the fragment's, so the tag names the dialog type;
    // the dialog is placed in the fragment's parent manager, next to the fragment.
    this.showWhenResumed(fragment.lifecycle, fragment.parentFragmentManager, javaClass.name)
}

fun <T> T.showWithClassTagChild(fragment: Fragment)
        where T: DialogFragment {
    // Uses the fragment's child manager, so the dialog belongs to the fragment and goes away with
    // it.
    this.showWhenResumed(
        fragment.lifecycle,
        fragment.childFragmentManager,
        javaClass.name
    )
}

fun <T> T.showWithClassTag(activity: AppCompatActivity)
        where T: DialogFragment {
    this.showWhenResumed(
        activity.lifecycle,
        activity.supportFragmentManager,
        javaClass.name
    )
}

/**
 * The one-argument form that callers use: [showWithClassTagChild] for the fragment, so the dialog's
 * parentFragment is that fragment.
 */
fun <T> T.showWhenResumed(fragment: Fragment)
        where T: DialogFragment = showWithClassTagChild(fragment)

/** The one-argument form that callers use: [showWithClassTag] for the activity. */
fun <T> T.showWhenResumed(activity: AppCompatActivity)
        where T: DialogFragment = showWithClassTag(activity)

// Shows the dialog right away if resumed, otherwise defers it until the next onResume.
fun DialogFragment.showWhenResumed(lifecycle: Lifecycle, manager: FragmentManager, tag: String) {
    // show() would fail once the host's state is saved, so a host that is not resumed gets an
    // observer that waits for the next resume.
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        show(manager, tag)
    }
    else {
        lifecycle.addObserver(object: DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                // The observer removes itself before showing, so it runs at most once and later
                // resumes do not show the dialog again.
                lifecycle.removeObserver(this)
                show(manager, tag)
            }
        })
    }
}

/**
 * Same resume-gated pattern as showWhenResumed: a plain commit after the state is saved throws, so
 * a commit requested while paused is held until onResume.
 */
fun FragmentTransaction.commitWhenResumed(lifecycle: Lifecycle) {
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        commit()
    }
    else {
        lifecycle.addObserver(object: DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                lifecycle.removeObserver(this)
                commit()
            }
        })
    }
}

/**
 * Runs block immediately when resumed; otherwise the observer runs it once on the next onResume
 * and then removes itself.
 */
fun ComponentActivity.runWhenResumed(block: () -> Unit) {
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        block()
    }
    else {
        lifecycle.addObserver(object: DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                lifecycle.removeObserver(this)
                block()
            }
        })
    }
}

fun Activity.statusBarHeight(): Int {
    // Looks up the platform's own dimension by name; the lookup returns 0 when no such resource
    // exists, and that case falls through to a height of 0.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId > 0) {
        return resources.getDimensionPixelOffset(resourceId)
    }
    return 0
}

var Activity.isLightStatusBar: Boolean
get() {
    // A new controller is built on each access; it reads and writes the window's state, so nothing
    // is cached between calls.
    val windowInsetsController =
        WindowInsetsControllerCompat(window, window.decorView)
    return windowInsetsController.isAppearanceLightStatusBars
}
set(value) {
    val windowInsetsController =
        WindowInsetsControllerCompat(window, window.decorView)
    windowInsetsController.isAppearanceLightStatusBars = value
}

/**
 * visibility only picks the direction: VISIBLE fades from 0 to 1 and any other value fades from 1
 * to 0. The view's own visibility is not changed.
 */
fun Activity.startAlphaAnimation(v: View, duration: Long = 200, visibility: Int) {
    val animation = if (visibility == View.VISIBLE) {
        AlphaAnimation(0f, 1f)
    } else {
        AlphaAnimation(1f, 0f)
    }
    animation.duration = duration
    // fillAfter keeps the final alpha after the animation ends; without it a faded-out view would
    // snap back to fully opaque.
    animation.fillAfter = true
    v.startAnimation(animation)
}

fun Context.tintWidget(view: View, colorResId: Int) {
    if (view.background != null) {
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // views that share the same background resource. Views with no background are left alone.
        view.background = DrawableCompat.wrap(view.background.mutate()).mutate().also {
            DrawableCompat.setTint(it, ContextCompat.getColor(this, colorResId))
        }
    }
}

fun ImageView.disableTintList() {
    if (drawable != null) {
        // Clearing the tint list on a mutated wrapper removes any tint set from XML or code for
        // this view only.
        val wrapDrawable = DrawableCompat.wrap(drawable.mutate()).mutate()
        DrawableCompat.setTintList(wrapDrawable, null)
        setImageDrawable(wrapDrawable)
    }
}

/**
 * Returns null and shows nothing when the fragment is not attached to a context.
 */
fun Fragment.showToast(text: String): Toast? {
    return context?.showToast(text)
}

fun Fragment.showToast(@StringRes textResId: Int): Toast? {
    return context?.showToast(textResId)
}

fun Context.showToast(text: String): Toast {
    // Toast.view is deprecated and may be null on newer platform versions, in which case the text
    // is shown without the centering.
    @Suppress("DEPRECATION")
    return Toast.makeText(this, text, Toast.LENGTH_LONG).apply {
        view?.findViewById<TextView>(android.R.id.message)?.gravity = Gravity.CENTER
        show()
    }
}

fun Context.showToast(@StringRes textResId: Int): Toast {
    @Suppress("DEPRECATION")
    return Toast.makeText(this, textResId, Toast.LENGTH_LONG).apply {
        view?.findViewById<TextView>(android.R.id.message)?.gravity = Gravity.CENTER
        show()
    }
}

fun showToastInDebug(text: String) {
    // Each message is logged; the toast itself appears only when the build's dev feature allows
    // exception alerts and App is initialized, so calls made before App is initialized are only
    // logged.
    Log.wP("#uiAlert", "#toast $text")
    if (BuildType.devFeatures.logs.showExceptionAlerts && App.isInitialized()) {
        @Suppress("DEPRECATION")
        Toast.makeText(App.instance, text, Toast.LENGTH_LONG).apply {
            view?.findViewById<TextView>(android.R.id.message)?.gravity = Gravity.CENTER
            show()
        }
    }
}

fun Fragment.hideKeyboard() {
    // The activity is captured now, but the hide runs 100 ms later on uiHandler and uses the token
    // of the root content view; if the root layout is gone by then nothing happens.
    activity?.let { activity ->
        uiHandler.postDelayed({
            activity.rootLayout?.windowToken?.let {
                val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(it, 0)
            }
        }, 100L)
    }
}

fun View.hideKeyboard() {
    // Uses this view's window token, so the view must be attached to a window for the keyboard to
    // be hidden.
    val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun View.showKeyboard() {
    // showSoftInput only works for a focused view in a window, so the request runs 300 ms after
    // the call instead of at once.
    postDelayed({
        val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }, 300)
}

/**
 * Focus is requested first because the keyboard request that follows targets this view.
 */
fun View.focusWithKeyboard() {
    requestFocus()
    showKeyboard()
}

fun Toolbar.enableBackAction(enabled: Boolean) {
    if (enabled) {
        // Uses the back arrow drawable that AppCompat ships; passing null removes the navigation
        // button entirely.
        setNavigationIcon(R.drawable.abc_ic_ab_back_material)
    } else {
        setNavigationIcon(null)
    }
}

/**
 * Makes the toolbar the action bar, shows the back arrow and routes its click through
 * setNavigationAsBack. An optional callback is tied to the activity's lifecycle and takes part in
 * the back presses that the arrow also triggers.
 */
fun Toolbar.configureBackNavigation(
    activity: AppCompatActivity,
    onBack: OnBackPressedCallback? = null
) {
    activity.setSupportActionBar(this)
    enableBackAction(true)
    setNavigationAsBack(activity)
    onBack?.let {
        activity.onBackPressedDispatcher.addCallback(activity, it)
    }
}

fun Context.copyLinkToClipboard(label: CharSequence, text: CharSequence) {
    copyToClipboard(label, text)
    val msg = resources.getString(R.string.link_copied)
    // The confirmation toast shows even if copyToClipboard logged a failure, because that method
    // catches its own exceptions.
    showToast(msg)
}

fun Context.copyToClipboard(label: CharSequence, text: CharSequence) {
    // Any exception from the clipboard service is logged and swallowed, so callers never see a
    // failure.
    try {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
    }
    catch (e: Exception) {
        Log.e(javaClass.name,"Copy to clipboard exception", e)
    }
}

fun Context.textFromClipboard(): CharSequence? {
    try {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE)
        val clipboardManager = clipboard as? ClipboardManager
        // Only the first clip item is read; an item with no text, such as a URI clip, yields null.
        // An empty clip throws on getItemAt, which the catch turns into null.
        clipboardManager?.primaryClip?.getItemAt(0)?.let {
            return it.text
        }
    }
    catch (e: Exception) {
        Log.e(javaClass.name,"#textFromClipboard exception", e)
    }
    return null
}

/**
 * The buttons exist only once the dialog is shown, so their colours are set in the show listener
 * rather than right after create(). All three buttons use the accent text colour.
 */
fun AlertDialog.Builder.createThemedYesNo(): AlertDialog {
    val dialog = this.create()
    return dialog.apply {
        setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setTextColor(ContextCompat.getColor(this@createThemedYesNo.context, R.color.colorTextAccent))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(this@createThemedYesNo.context, R.color.colorTextAccent))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(this@createThemedYesNo.context, R.color.colorTextAccent))
        }
    }
}

/** The receiver-first forms that some callers use. */
@JvmName("themedYesNoOf")
fun createThemedYesNo(builder: AlertDialog.Builder): AlertDialog = builder.createThemedYesNo()

/**
 * Java sees these as themedYesNoOf and themedDangerYesNoOf, which keeps them apart from the
 * extension forms of the same name.
 */
@JvmName("themedDangerYesNoOf")
fun createThemedDangerYesNo(builder: AlertDialog.Builder): AlertDialog = builder.createThemedDangerYesNo()

/**
 * Same as createThemedYesNo except that the positive button uses the danger colour, marking it as
 * the destructive choice.
 */
fun AlertDialog.Builder.createThemedDangerYesNo(): AlertDialog {
    val dialog = this.create()
    return dialog.apply {
        setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setTextColor(ContextCompat.getColor(this@createThemedDangerYesNo.context, R.color.colorTextAccent))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(this@createThemedDangerYesNo.context, R.color.colorTextAccent))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(this@createThemedDangerYesNo.context, R.color.colorTextDanger))
        }
    }
}

/**
 * A call with no arguments resolves to the zero-parameter overload above, because Kotlin prefers a
 * candidate that needs no default values; this form is chosen only when focusOn or onShow is
 * passed. The focus and callback run after the colours are applied.
 */
fun AlertDialog.Builder.createThemedYesNo(focusOn: View? = null, onShow: ((AlertDialog)->Unit)? = null): AlertDialog {
    val dialog = this.create()
    return dialog.apply {
        setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setTextColor(ContextCompat.getColor(this@createThemedYesNo.context, R.color.colorTextAccent))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(this@createThemedYesNo.context, R.color.colorTextAccent))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(this@createThemedYesNo.context, R.color.colorTextAccent))
            focusOn?.focusWithKeyboard()
            onShow?.invoke(dialog)
        }
    }
}

/**
 * Unlike the create forms, this one shows the dialog itself and returns it already shown. It
 * colours only the negative and positive buttons, using a colour state list so disabled buttons
 * can be drawn differently.
 */
fun AlertDialog.Builder.showThemedYesNo(focusOn: View? = null): AlertDialog {
    return create().apply {
        setOnShowListener {
            getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColorStateList(this@showThemedYesNo.context, R.color.accent_color))
            getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColorStateList(this@showThemedYesNo.context, R.color.accent_color))
            focusOn?.focusWithKeyboard()
        }
    }.also {
        it.show()
    }
}

/**
 * Debounce windows in milliseconds, compared against SystemClock.elapsedRealtime.
 */
val ONCE_CLICK_SHORT_TIMEOUT = 250L
val ONCE_CLICK_TIMEOUT = 1_000L

// Shared by all "once" click listeners to debounce repeated clicks across views.
var setOnClickOnceListener_lastView = 0
/**
 * Uptime of the last accepted click, shared by every click-once listener in the process, whether
 * per-view or global.
 */
var setOnClickOnceListener_lastClicked = 0L

fun View.setOnClickOnceListener(l: (View) -> Unit) {
    this.setOnClickListener(
        object: View.OnClickListener {
            override fun onClick(v: View) {
                // Identity hash of the clicked view; two clicks count as the same view only when
                // these hashes match.
                val hashCode = System.identityHashCode(v)
                // Worked example: view A accepted at 10 000 ms, clicked again at 10 600 ms, is
                // dropped (600 < 1000); view B clicked at 10 600 ms passes and becomes the last
                // view. A click is ignored only when both conditions hold.
                if (setOnClickOnceListener_lastView == hashCode &&
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
                    return
                }
                // The last view and time are updated before the callback runs, so a callback that
                // throws still blocks repeats during the window.
                setOnClickOnceListener_lastView = hashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                l.invoke(v)
            }
        }
    )
}

fun View.setOnClickOnce(l: (View) -> Unit) = setOnClickOnceListener(l)

/**
 * Delegates to the menu helper, which is not defined here; the lambda's Boolean result is passed
 * straight through.
 */
fun MenuItem.setOnMenuItemClickOnceListener(l: (MenuItem) -> Boolean) = setOnMenuItemOnceClickListener(l)
/** The view form of the click-once listener on a menu item; the click is consumed. */
fun MenuItem.setOnClickOnceListener(l: (MenuItem) -> Unit) = setOnMenuItemOnceClickListener { l(it); true }

fun View.setOnClickOnceShortListener(l: (View) -> Unit) {
    this.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View) {
            val hashCode = System.identityHashCode(v)
            // Same check as setOnClickOnceListener but with the 250 ms window. It shares the same
            // variables, so a long-window click on a view also resets the short window for that
            // view.
            if (setOnClickOnceListener_lastView == hashCode &&
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_SHORT_TIMEOUT) {
                return
            }
            setOnClickOnceListener_lastView = hashCode
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            l.invoke(v)
        }
    })
}

fun View.setOnClickGlobalOnceListener(l: (View) -> Unit) {
    this.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View) {
            // Clearing the last view means a following per-view click is not compared against this
            // view.
            setOnClickOnceListener_lastView = 0
            // View identity is not checked: any click within 1000 ms of the last accepted click
            // from any click-once listener is dropped, so a per-view click at 5000 ms blocks a
            // global click at 5400 ms.
            if (SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
                return
            }
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            l.invoke(v)
        }
    })
}

fun View.setOnClickGlobalOnceShortListener(l: (View) -> Unit) {
    this.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View) {
            setOnClickOnceListener_lastView = 0
            // Global form with the 250 ms window; it also reads and writes the shared timestamp.
            if (SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_SHORT_TIMEOUT) {
                return
            }
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            l.invoke(v)
        }
    })
}

fun Context.isTablet() = resources.configuration.isTablet()
fun Fragment.isTablet() = resources.configuration.isTablet()

val Fragment.activityNonnull: Activity get() = requireActivity()
val Fragment.contextNonnull: Context get() = requireContext()
/**
 * Creates and attaches an empty Bundle when the fragment has none, so later writes persist on the
 * fragment; assigning arguments is only allowed before the fragment's state is saved.
 */
val Fragment.argumentsNonnull: Bundle get() = arguments ?: Bundle().also { arguments = it}
val Fragment.fragmentManagerNonnull: FragmentManager get() = parentFragmentManager

fun <T> T.applyArguments(block: (Bundle) -> Unit): T
        where T: Fragment {
    // Same lazy creation as argumentsNonnull; block writes into the bundle that stays attached to
    // the fragment, and the fragment is returned for chaining after construction.
    val bundle = arguments ?: Bundle().also { arguments = it }
    block(bundle)
    return this
}

val EditText.textNonNull: CharSequence get() = text ?: ""
fun EditText.setTextWithCaretAtEnd(text: CharSequence) {
    setText(text)
    // The caret index is the length of the passed text, which places it after the last character.
    setSelection(text.length)
}

@Suppress("DEPRECATION")
fun Configuration.isTablet() = (screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE


fun showNoSpaceDialog(context: Context) {
    // Reads the current free space once; the message is formatted with a 2 MiB figure (2 × 1024 ×
    // 1024 = 2 097 152 bytes) and the available amount, both as short file sizes.
    val bytesAvailable = Paths.availableSpace
    AlertDialog.Builder(context).getLogged()
        .setTitle(context.resources.getString(R.string.app_name))
        .setMessage(context.resources.getString(R.string.error_no_free_space, Formatter.formatShortFileSize(context, 2L * 1024 * 1024), Formatter.formatShortFileSize(context, bytesAvailable)))
        .setPositiveButton(android.R.string.ok, null)
        .createThemedYesNo()
        .show()
}

val Activity.defaultDisplay: Display?
get() {
    // On R and later the activity's own display is read through suppress; earlier versions fall
    // back to the deprecated default display of the window manager.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        suppress { display }
    } else {
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay
    }
}

fun Activity.getDisplaySizePixels(): Size {
    // On R and later the window bounds are reduced by the system bar insets, for example 1080×2400
    // bounds with 80 px top and 130 px bottom insets give 1080×2190. Older versions report the
    // display metrics as is.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics = windowManager.currentWindowMetrics
        val insets = windowMetrics.windowInsets.getInsets(WindowInsets.Type.systemBars())
        val bounds = windowMetrics.bounds
        return Size(bounds.width() - insets.left - insets.right, bounds.height() - insets.top - insets.bottom)
    }
    else {
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return Size(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }
}

fun Context.getFragmentActivity(): FragmentActivity? {
    var context = this
    // Walks the ContextWrapper chain through baseContext until a FragmentActivity is found; an
    // application context or any non-wrapper context ends the loop with null.
    while (context is ContextWrapper) {
        if (context is FragmentActivity) {
            return context
        }
        context = context.baseContext
    }
    return null
}

fun View.setBackgroundResourceKeepPadding(@DrawableRes resId: Int) {
    // Setting a background resource can replace the view's padding with the drawable's own
    // padding, so the four values are saved first and put back afterwards.
    val left = paddingLeft
    val right = paddingRight
    val top = paddingTop
    val bottom = paddingBottom
    setBackgroundResource(resId)
    setPadding(left, top, right, bottom)
}

fun View.positionRelativeTo(parentView: View): Point {
    var view: View = this
    val point = Point()
    // Adds up the layout left and top of each view on the way up; translation and scrolling do not
    // enter the sum. If parentView is not an ancestor, the loop stops at the top of the hierarchy
    // and the result is the offset within that top view.
    while (view != parentView) {
        point.x += view.left
        point.y += view.top
        val parent = view.parent
        if (parent is View) {
            view = parent
        }
        else {
            break
        }
    }
    return point
}

fun Context.dpToPx(value: Float): Float {
    // Scales by the display density, for example 8 dp at density 2.0 gives 16 px.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value,
        resources.displayMetrics
    )
}

/**
 * Uses App's resources, so App must be initialized before the first call.
 */
fun dpToPx(value: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value,
        App.instance.resources.displayMetrics
    )
}

/**
 * The Float result is truncated, not rounded: 3 dp at density 1.5 gives 4.5, which becomes 4.
 */
fun dpToPx(value: Int): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(),
        App.instance.resources.displayMetrics
    ).toInt()
}

/** The receiver forms of [dpToPx] that callers use, e.g. `8.dpToPx()`. */
@JvmName("dpToPxOf")
fun Int.dpToPx(): Int = dpToPx(this)

/**
 * Both receiver forms share one Java name; this compiles because their receiver types differ in
 * the JVM signature.
 */
@JvmName("dpToPxOf")
fun Float.dpToPx(): Float = dpToPx(this)

/**
 * SP values also scale with the user's font size setting, so the same number can give more pixels
 * than dpToPx does.
 */
fun spToPx(value: Int): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, value.toFloat(),
        App.instance.resources.displayMetrics
    ).toInt()
}

fun spToDp(value: Float): Float {
    // Converts SP to pixels, then divides by density to get DP: at font scale 1.3 and density 2.0,
    // 10 sp gives 26 px, which is 13 dp.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, App.instance.resources.displayMetrics) / App.instance.resources.displayMetrics.density
}

fun View.spToDp(value: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics) / resources.displayMetrics.density
}

var View.paddingAtTop: Int
get() = paddingTop
set(value) {
    // Changes only the top padding and keeps the other three sides.
    setPadding(paddingLeft, value, paddingRight, paddingBottom)
}

var View.paddingAtBottom: Int
get() = paddingBottom
set(value) {
    setPadding(paddingLeft, paddingTop, paddingRight, value)
}

var View.marginAtTop: Int
get() = (layoutParams as? MarginLayoutParams)?.topMargin ?: 0
set(value) {
    (layoutParams as? MarginLayoutParams)?.let {
        it.topMargin = value
        // Assigning layoutParams back makes the view request a new layout; changing the field
        // alone would not be applied until some later layout pass.
        layoutParams = it
    }
}

var View.marginAtBottom: Int
get() = (layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0
set(value) {
    (layoutParams as? MarginLayoutParams)?.let {
        it.bottomMargin = value
        layoutParams = it
    }
}

var View.marginAtEnd: Int
get() = (layoutParams as? MarginLayoutParams)?.marginEnd ?: 0
set(value) {
    (layoutParams as? MarginLayoutParams)?.let {
        it.marginEnd = value
        layoutParams = it
    }
}

var View.layoutWidth: Int
get() = layoutParams?.width ?: 0
set(value) {
    layoutParams?.apply {
        width = value
        layoutParams = this
    }
}

var View.layoutHeight: Int
get() = layoutParams?.height ?: 0
set(value) {
    layoutParams?.apply {
        height = value
        layoutParams = this
    }
}

var View.layoutWeight: Float
get() = (layoutParams as? LinearLayout.LayoutParams)?.weight ?: 0f
set(value) {
    (layoutParams as? LinearLayout.LayoutParams)?.let {
        it.weight = value
        layoutParams = it
    }
}

fun <T: View> T.layoutViewGroupParams(block: (ViewGroup.LayoutParams) -> Unit): T {
    layoutParams?.let {
        block.invoke(it)
        // The same params object is assigned back after block has edited it, so the changes
        // trigger a new layout.
        layoutParams = it
    }
    return this
}

fun <T: View> T.layoutMargins(block: (MarginLayoutParams) -> Unit): T {
    layoutParams?.let {
        // Kotlin's assert reports only when JVM assertions are enabled; the following check skips
        // block when the params carry no margins.
        assert(it is MarginLayoutParams) { "Unexpected LayoutParams \u2013 $it" }
        if (it is MarginLayoutParams) {
            block.invoke(it)
            layoutParams = it
        }
    }
    return this
}

// Wraps the value in a Bundle under the same name.
fun Intent.putExtraSafely(name: String, value: Serializable): Intent {
    return putExtra(name, Bundle().apply {
        putSerializable(name, value)
    })
}

/**
 * Reads the Bundle written by putExtraSafely and uses the typed lookup on Tiramisu and later;
 * earlier versions cast, returning null on a type mismatch.
 */
inline fun <reified T: Serializable> Intent.getSerializableExtraSafely(name: String): T? {
    return getBundleExtra(name)?.let {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            @Suppress("DEPRECATION")
            it.getSerializable(name) as? T
        }
        else {
            it.getSerializable(name, T::class.java)
        }
    }
}

inline fun <reified T: Serializable> Bundle.getSerializableSafely(name: String): T? {
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        @Suppress("DEPRECATION")
        getSerializable(name) as? T
    }
    else {
        getSerializable(name, T::class.java)
    }
}

inline fun <reified T: Parcelable> Intent.getParcelableExtraSafely(name: String): T? {
    // Reads directly from the intent's extras, not from a wrapping Bundle, so it pairs with an
    // ordinary putExtra of a Parcelable.
    return this.extras?.let {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            @Suppress("DEPRECATION")
            it.getParcelable<T>(name)
        }
        else {
            it.getParcelable(name, T::class.java)
        }
    }
}

inline fun <reified T: Parcelable> Bundle.getParcelableSafely(name: String): T? {
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        @Suppress("DEPRECATION")
        getParcelable(name)
    }
    else {
        getParcelable(name, T::class.java)
    }
}

inline fun <reified T: Parcelable> Bundle.getParcelableArrayListSafely(name: String): ArrayList<T>? {
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        @Suppress("DEPRECATION")
        getParcelableArrayList(name)
    }
    else {
        getParcelableArrayList(name, T::class.java)
    }
}

inline fun <reified T: Parcelable> Parcel.readParcelableCompat(): T? {
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        @Suppress("DEPRECATION")
        readParcelable(T::class.java.classLoader)
    }
    else {
        readParcelable(T::class.java.classLoader, T::class.java)
    }
}

@SuppressLint("MissingPermission")
fun Context.getNetworkOperator(): String {
    try {
        val telMan = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Failures are logged and turned into an empty string, so callers cannot tell a failure
        // from an empty operator name.
        return telMan.networkOperatorName
    }
    catch (e: Throwable) {
        Log.e(javaClass.simpleName, e.message)
    }
    return ""
}

@SuppressLint("MissingPermission")
fun Context.getTelephonySignalStrength(): String? {
    // The signal strength API needs Android P or later, so earlier versions return null without a
    // query.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        return null
    }
    try {
        val telMan = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Maps the platform's five levels to words; a missing reading or an unknown level gives
        // null.
        return when (telMan.signalStrength?.level) {
            SignalStrength.SIGNAL_STRENGTH_NONE_OR_UNKNOWN -> "none"
            SignalStrength.SIGNAL_STRENGTH_POOR -> "poor"
            SignalStrength.SIGNAL_STRENGTH_MODERATE -> "moderate"
            SignalStrength.SIGNAL_STRENGTH_GOOD -> "good"
            SignalStrength.SIGNAL_STRENGTH_GREAT  -> "great"
            else -> null
        }
    }
    catch (e: Throwable) {
        Log.e(javaClass.simpleName, e.message)
    }
    return null
}

fun Context.getWifiSignalStrength(): String? {
    try {
        val wifiMan = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // With 5 levels the RSSI is bucketed into 0 to 4, which map in order from "none" to
        // "great".
        val level = WifiManager.calculateSignalLevel(wifiMan.connectionInfo.rssi, 5)
        return when (level) {
            0 -> "none"
            1 -> "poor"
            2 -> "moderate"
            3 -> "good"
            4 -> "great"
            else -> null
        }
    }
    catch (e: Throwable) {
        Log.e(javaClass.simpleName, e.message)
    }
    return null
}

fun Context.getBatteryCapacity(): Int {
    val batteryManager: BatteryManager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    // The capacity is a percentage of full charge; the platform returns Integer.MIN_VALUE where
    // the property is unsupported, and this value is passed through unchanged.
    return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
}

@SuppressLint("QueryPermissionsNeeded")
fun Context.isPackageInstalled(packageName: String): Boolean {
    return try {
        // Package visibility rules apply, so a package hidden from this app reads as not
        // installed, just like a missing one.
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

fun ViewGroup.setEnabledChildren(enabled: Boolean): ViewGroup {
    // Recurses into nested groups. Nested groups are only disabled, while views with no children
    // are also dimmed to half alpha; the receiver's own state is not changed.
    for (i in 0 until childCount) {
        getChildAt(i).apply {
            isEnabled = enabled
            if (this is ViewGroup) {
                setEnabledChildren(enabled)
            }
            else {
                alpha = if (enabled) 1.0f else 0.5f
            }
        }
    }
    return this
}

// Keeps the screen on and shows the activity over the lock screen while enabled.
fun Activity.keepScreenActive(on: Boolean) {
    if (on) {
        // setFlags sets the three bits named in the mask to the given value; turning off passes 0
        // with the same mask, which clears only these flags and leaves others as they are.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                .or(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED).or(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON),
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                .or(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED).or(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON))
    }
    else {
        window.setFlags(
            0,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                .or(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED).or(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON))
    }
}

fun Activity.dismissKeyguard(): Boolean {
    val keyguardManager = (getSystemService(AppCompatActivity.KEYGUARD_SERVICE) as KeyguardManager).apply {
        // The dismiss request needs Android O or later and only happens while the keyguard is
        // locked; earlier versions just report the state.
        if (this.isKeyguardLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestDismissKeyguard(this@dismissKeyguard, null)
        }
    }
    // The request completes asynchronously, so this can still return false right after a dismiss
    // was requested.
    return !keyguardManager.isKeyguardLocked
}

fun ViewGroup.enableViews(enable: Boolean, dim: Boolean = true): ViewGroup {
    for (i in 0 until childCount) {
        getChildAt(i).apply {
            // Each child is switched and dimmed before any recursion into its children; since
            // alpha multiplies down the tree, a dimmed group holding a dimmed child shows it at
            // 0.5 × 0.5 = 0.25.
            enableView(enable, dim)
            (this as? ViewGroup)?.enableViews(enable, dim)
        }
    }
    return this
}

fun View.enableView(enable: Boolean, dim: Boolean = true) {
    isEnabled = enable
    if (dim) {
        alpha = if (enable) 1.0f else 0.5f
    }
}

fun ViewGroup.setEnabledWithAlpha(enabled: Boolean) {
    // Only the group itself is changed: setting isEnabled on a ViewGroup does not disable its
    // children, though the alpha does fade them visually.
    isEnabled = enabled
    alpha = if (enabled) 1.0f else 0.5f
}

val Activity.toolbar: Toolbar?
get() {
    return findViewById<Toolbar>(R.id.toolbar)
}

@SuppressLint("ClickableViewAccessibility")
fun View.applyRippleBackground() {
    // The ripple reacts only to clickable views, so clickability is switched on before the theme's
    // background is applied.
    isClickable = true
    val outValue = TypedValue()
    // Resolves the theme attribute to a drawable resource id, so the ripple follows the current
    // theme.
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    setBackgroundResource(outValue.resourceId)
}

fun View.applyWhiteRippleIfClickable() {
    // isClickable is read once at call time; making the view clickable later does not change the
    // background.
    if (isClickable) {
        setBackgroundResource(R.drawable.selectable_white_background)
    }
    else {
        setBackgroundColor(ContextCompat.getColor(context, R.color.whiteBackground))
    }
}

fun View.applyRippleBackgroundIfClickable() {
    if (isClickable) {
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }
    else {
        background = null
    }
}

@SuppressLint("ClickableViewAccessibility")
fun View.applyRippleBackgroundBorderless() {
    isClickable = true
    val outValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
    setBackgroundResource(outValue.resourceId)
}

fun View.applyRippleBackgroundBorderlessIfClickable() {
    if (isClickable) {
        applyRippleBackgroundBorderless()
    }
    else {
        background = null
    }
}

// The last intent is launched directly or via a chooser offering the remaining ones.
fun startSelectActivity(activityOrFragment: ActivityWithResult, intentList: ArrayList<Intent>, requestCode: Int?, taskName: String) {
    // An empty list is logged and ignored. Otherwise the caller's list is modified: its last
    // intent is removed and used as the primary intent.
    if (intentList.size == 0) {
        android.util.Log.d(activityOrFragment.javaClass.name, "intentList for task $taskName is empty")
        return
    }
    try {
        var intent = intentList.removeAt(intentList.size - 1)
        // Worked example: for [A, B, C], C is the chooser's main target and A and B are offered as
        // extra initial intents; a single intent is launched directly without a chooser.
        if (intentList.size > 0) {
            intent = Intent.createChooser(intent, taskName)
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray())
        }
        // Nothing is launched, and nothing is logged, when no installed activity can handle the
        // intent.
        if (intent.resolveActivity(activityOrFragment.packageManager) != null) {
            if (requestCode == null) {
                activityOrFragment.startActivity(intent)
            } else {
                activityOrFragment.startActivityForResult2(intent, requestCode)
            }
        }
    }
    catch (e: Throwable) {
        android.util.Log.e(activityOrFragment.javaClass.name, "task $taskName exception ${e.message}", e)
    }
}

fun startSelectActivity(activityOrFragment: FragmentWithResult, intentList: ArrayList<Intent>, requestCode: Int?, taskName: String) {
    if (intentList.size == 0) {
        android.util.Log.d(activityOrFragment.javaClass.name, "intentList for task $taskName is empty")
        return
    }
    try {
        // Needs the fragment to be attached; with no activity nothing happens and the caller's
        // list stays unchanged.
        activityOrFragment.activity?.let { activity ->
            var intent = intentList.removeAt(intentList.size - 1)
            if (intentList.size > 0) {
                intent = Intent.createChooser(intent, taskName)
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray())
            }
            if (intent.resolveActivity(activity.packageManager) != null) {
                if (requestCode == null) {
                    activityOrFragment.startActivity(intent)
                } else {
                    activityOrFragment.startActivityForResult2(intent, requestCode)
                }
            }
        }
    }
    catch (e: Throwable) {
        android.util.Log.e(activityOrFragment.javaClass.name, "task $taskName exception ${e.message}", e)
    }
}

fun onBackCallback(block: () -> Unit): OnBackPressedCallback {
    // Created enabled; it handles back presses only once it is added to a dispatcher.
    return object: OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            block()
        }
    }
}

fun AppCompatActivity.addOnBackPressed(block: () -> Unit) {
    // Tied to this activity as lifecycle owner, so the callback is removed when the activity is
    // destroyed; callbacks added later run before earlier ones.
    onBackPressedDispatcher.addCallback(this, object: OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            block()
        }
    })
}

fun Toolbar.setNavigationAsBack(activity: AppCompatActivity) {
    setNavigationOnClickListener {
        // An activity that implements OnBackPressedListener gets the first chance; only when it
        // returns false, or does not implement it, does the press go to the back dispatcher and
        // its callbacks.
        val handledReturn = (activity as? OnBackPressedListener)?.onBackPressed(true) ?: false
        if (!handledReturn) {
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }
}

fun Window.setSystemUiVisibility(hidden: Boolean) {
    val windowInsetsController = WindowCompat.getInsetsController(this, decorView)
    // Status and navigation bars are hidden or shown together as one group.
    val types = WindowInsetsCompat.Type.systemBars()
    if (hidden) {
        windowInsetsController.hide(types)
    }
    else {
        windowInsetsController.show(types)
    }
}

fun Boolean.toInt() = if (this) 1 else 0
/**
 * GONE removes the view from layout, while the invisible form below keeps its space.
 */
fun Boolean.toVisibleOrGone() = if (this) View.VISIBLE else View.GONE
fun Boolean.toVisibleOrInvisible() = if (this) View.VISIBLE else View.INVISIBLE
