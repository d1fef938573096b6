package ellevio.ui.helpers

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.pelmebex.talker.R

import kotlin.math.max

import ellevio.singletons.Log
import ellevio.ui.dsl.DslException
import ellevio.utils.breakInDebug
import ellevio.utils.dpToPx
import ellevio.utils.colorValue
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.getRootLayout
import ellevio.utils.randomCleanUUID

internal val DefaultLightScrim = R.color.navigationBarLightScrim.colorValue
internal val DefaultDarkScrim = R.color.navigationBarDarkScrim.colorValue

val matchParent = ViewGroup.LayoutParams.MATCH_PARENT
val wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT

private const val NO_GETTER = "Property does not have a getter"

private fun noGetter(): Nothing = throw UnsupportedOperationException(NO_GETTER)

/**
 * The result is truncated: 5 dp at density 2.625 is 13.125, which becomes 13 px.
 */
fun Context.dip(value: Int) = (value * resources.displayMetrics.density).toInt()
fun Context.dip(value: Float) = (value * resources.displayMetrics.density).toInt()
/** The View and receiver-first forms of [dip] that some callers use. */
fun View.dip(value: Int) = context.dip(value)
@JvmName("dipOf")
fun dip(context: Context, value: Int) = context.dip(value)

fun Int.withAlpha(alpha: Int): Int {
    require(alpha in 0..255)
    // For example, 0xFF112233.withAlpha(0x80) gives 0x80112233.
    return this and 0x00FFFFFF or (alpha shl 24)
}

var View.backgroundColor: Int
	/**
	 * The hidden getter makes the property write-only, and reading it throws.
	 */
	@Deprecated(NO_GETTER, level = DeprecationLevel.HIDDEN) get() = noGetter()
	set(v) = setBackgroundColor(v)

var ViewGroup.MarginLayoutParams.verticalMargin: Int
	@Deprecated(NO_GETTER, level = DeprecationLevel.HIDDEN) get() = noGetter()
	set(v) { topMargin = v; bottomMargin = v }

var ViewGroup.MarginLayoutParams.horizontalMargin: Int
	@Deprecated(NO_GETTER, level = DeprecationLevel.HIDDEN) get() = noGetter()
	set(v) { leftMargin = v; rightMargin = v }

var View.padding: Int
	@Deprecated(NO_GETTER, level = DeprecationLevel.HIDDEN) get() = noGetter()
	set(value) { setPadding(value, value, value, value) }

var TextView.textColor: Int
	@Deprecated(NO_GETTER, level = DeprecationLevel.HIDDEN) get() = noGetter()
	set(v) { setTextColor(v) }

fun RelativeLayout.LayoutParams.endOf(view: View) {
	val viewId = view.id
	// END_OF needs a real anchor id, so a view without an id is rejected.
	if (viewId == View.NO_ID) {
		throw DslException("Id is not set for $view")
	}
	addRule(RelativeLayout.END_OF, viewId)
}

/**
 * Unlike the View overload, the id is not checked here.
 */
fun RelativeLayout.LayoutParams.endOf(id: Int) =
	addRule(RelativeLayout.END_OF, id)

fun RelativeLayout.LayoutParams.alignParentEnd() {
	addRule(RelativeLayout.ALIGN_PARENT_END)
}

var ImageView.image: Drawable?
	get() = drawable
	set(value) = setImageDrawable(value)


fun <T: View> T.lparams(
	width: Int = wrapContent,
	height: Int = wrapContent) =
	apply { layoutParams = LinearLayout.LayoutParams(width, height) }

fun <T: View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: LinearLayout.LayoutParams.() -> Unit) =
	apply { layoutParams = LinearLayout.LayoutParams(width, height).also(init) }
	
fun <T: View> T.fparams(
    width: Int = wrapContent,
    height: Int = wrapContent) =
    apply { layoutParams = FrameLayout.LayoutParams(width, height) }

fun ViewGroup.firstChildOrNull(predicate: (View) -> Boolean): View? {
	for (i in 0 .. childCount - 1) {
		val curChild = getChildAt(i)
		if (predicate(curChild)) {
			return curChild
		}
	}
	
	return null
}

fun RadioButton.setCheckedWithoutUncheckAnimation(checked: Boolean) {
	isChecked = checked
	if (!checked) {
		// Jumps the button drawable straight to the unchecked state instead of animating.
		jumpDrawablesToCurrentState()
	}
}

/**
 * Text view the toolbar uses to show its subtitle, or null if none is found.
 * The current subtitle is restored afterwards.
 */
val Toolbar.subtitleView: TextView?
	get() {
		// find subtitleTextView, dirty hack
		val previousSubtitle = subtitle
		// A random subtitle makes the matching child unambiguous. Setting it may also create the
		// subtitle view if none existed.
		val textToFind = randomCleanUUID() // random text
		subtitle = textToFind

		var subtitleTextView: TextView? = null
		for (i in 0 .. childCount - 1) {
			val child = getChildAt(i)
			if (child is TextView && child.text == textToFind) {
				subtitleTextView = child
				break
			}
		}
		// Restores the caller's subtitle whether or not a view was found.
		subtitle = previousSubtitle

		return subtitleTextView
	}

/**
 * Make [View] elevate on [ScrollView] scroll
 */
fun View.elevateOnScroll(scrollView: ScrollView) {
	val minThreshold = dpToPx(10f)
	val maxElevation = dpToPx(4f)
	var currentElevation = 0f
	
	// This replaces any scroll listener already set on scrollView.
	scrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
		val newElevation = if (scrollY > minThreshold) maxElevation else 0f
		
		// Animating only when crossing the threshold avoids restarting the animation on every
		// scroll event.
		if (currentElevation == newElevation) return@setOnScrollChangeListener
		
		currentElevation = newElevation
		animate().z(currentElevation).start()
	}
}

/**
 * For example, 0x00112233.opaque gives 0xFF112233.
 */
val Int.opaque: Int
	get() = this or 0xFF000000.toInt()

/**
 * Lays the window's action mode bar over [toolbar], at its place and height, so the bar covers the
 * toolbar rather than the system bar area. With [overlapsContent] the bar is raised above the
 * toolbar's elevation, so it draws over the content the toolbar overlaps.
 */
fun android.app.Activity.adjustActionMode(toolbar: View, overlapsContent: Boolean) {
	val bar = findViewById<View>(androidx.appcompat.R.id.action_mode_bar) ?: return
	val toolbarLocation = IntArray(2).also { toolbar.getLocationInWindow(it) }
	val parentLocation = IntArray(2).also { (bar.parent as? View)?.getLocationInWindow(it) }
	(bar.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
		it.topMargin = toolbarLocation[1] - parentLocation[1]
		it.height = toolbar.height
		bar.layoutParams = it
	}
	if (overlapsContent) bar.translationZ = toolbar.elevation + 1f
}

/**
 * Enables edge to edge with the given system bar styles and adjusts the bounds and the root layout to the system insets.
 *
 * @param statusBarStyle the style which will be applied for status bar.
 * @param horizontalBound root layout by default
 * @param topBound receives top system insets as padding
 * @param bottomBound receives bottom system insets as padding, ime included if [adjustOnIme] is set.
 * If [topBound] and [bottomBound] are the same view, it receives both
 */
fun ComponentActivity.adjustActivityInsets(
	statusBarStyle: SystemBarStyle,
	horizontalBound: View? = getRootLayout(this),
	topBound: View?,
	bottomBound: View? = null,
	adjustOnIme: Boolean = true,
	navigationBarStyle: SystemBarStyle = NavigationStyle.auto
) {
	val rootLayout = getRootLayout(this)
	// After this call the window draws behind the system bars, so the bounds below must take the
	// insets themselves.
	enableEdgeToEdge(statusBarStyle, navigationBarStyle)
	
	// This branch is also taken when both bounds are null. Then only the root layout is adjusted,
	// horizontally.
	if (topBound == bottomBound) {
		// only one bound
		topBound?.adjustSystemInsets(
			horizontalMargins = (rootLayout == topBound),
			paddingTop = true,
			paddingBottom = true,
			adjustOnIme = adjustOnIme
		)
		if (rootLayout != topBound) {
			// adjust root layout from left and right
			rootLayout?.adjustSystemInsets(
				horizontalMargins = true,
			)
		}
	} else {
		// top and bottom bound, no intersection
		topBound?.adjustSystemInsets(
			paddingTop = true,
			// adjust horizontally only if it is root
			horizontalMargins = (topBound == rootLayout)
		)
		bottomBound?.adjustSystemInsets(
			paddingBottom = true,
			// adjust horizontally only if it is root
			horizontalMargins = (bottomBound == rootLayout),
			adjustOnIme = adjustOnIme,
		)
		// root layout is neither bound, so adjust it from left and right
		if (rootLayout != topBound && rootLayout != bottomBound && rootLayout != null) {
			rootLayout.adjustSystemInsets(
				horizontalMargins = true,
			)
		}
	}
}
	

/**
 * The form of [adjustSystemInsets] that names the sides: top and bottom take the insets as padding,
 * start as horizontal margins.
 */
fun View.adjustSystemInsets(top: Boolean = false, bottom: Boolean = false, start: Boolean = false) =
	adjustSystemInsets(horizontalMargins = start, paddingTop = top, paddingBottom = bottom)
/**
 * Adds system bar and display cutout insets to the view's padding or margins, on top of the values it had initially.
 *
 * @param horizontalMargins adjust left and right margins; horizontally centered views get the larger side inset on both sides
 * @param paddingTop adjust top padding
 * @param paddingBottom adjust bottom padding
 * @param marginTop adjust top margin
 * @param marginBottom adjust bottom margin
 * @param adjustOnIme if true, ime insets are included
 */
fun View.adjustSystemInsets(
	horizontalMargins: Boolean = false,
	paddingTop: Boolean = false,
	paddingBottom: Boolean = false,
	marginTop: Boolean = false,
	marginBottom: Boolean = false,
	adjustOnIme: Boolean = true,
) {
	// padding adjustment is not allowed with an exact height
	if (paddingTop && layoutParams != null && (layoutParams?.height ?: 0) >= 0) {
		Log.wtf("assert", "adjustSystemInsets paddingTop isnt compatible with exact size\n" + getCurrentStackTrace())
		breakInDebug()
	}
	if (paddingBottom && layoutParams != null && (layoutParams?.height ?: 0) >= 0) {
		Log.wtf("assert", "adjustSystemInsets paddingBottom isnt compatible with exact size\n" + getCurrentStackTrace())
		breakInDebug()
	}
	
	// Starting paddings and margins are captured once, outside the listener, so each inset
	// dispatch adds insets to these values rather than to the already-adjusted ones.
	val startPaddingTop = this.paddingTop
	val endPaddingBottom = this.paddingBottom
	val startMarginTop = if (layoutParams is ViewGroup.MarginLayoutParams) (layoutParams as ViewGroup.MarginLayoutParams).topMargin else 0
	val endMarginBottom = if (layoutParams is ViewGroup.MarginLayoutParams) (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin else 0
	val leftMargin = if (layoutParams is ViewGroup.MarginLayoutParams) (layoutParams as ViewGroup.MarginLayoutParams).leftMargin else 0
	val rightMargin = if (layoutParams is ViewGroup.MarginLayoutParams) (layoutParams as ViewGroup.MarginLayoutParams).rightMargin else 0
	
	// This replaces any earlier inset listener on this view. The insets are returned unconsumed,
	// so child views still receive them.
	ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
		val excludedFlags =  WindowInsetsCompat.Type.systemBars() + WindowInsetsCompat.Type.displayCutout()
		val includedFlags = if (adjustOnIme) WindowInsetsCompat.Type.ime() + excludedFlags else excludedFlags
		// For a combined mask, each side is the largest of the included insets. For example, a 48
		// px navigation bar with a 300 px keyboard gives a bottom of 300.
		val bars = insets.getInsets(includedFlags)
		
		// insets are added to the initial paddings
		if (paddingTop || paddingBottom) {
			val newPaddingTop = if (!paddingTop) v.paddingTop else bars.top + startPaddingTop
			val newPaddingBottom = if (!paddingBottom) v.paddingBottom else bars.bottom + endPaddingBottom
			v.setPadding(v.paddingLeft, newPaddingTop, v.paddingRight, newPaddingBottom)
		}
		// insets are added to the initial margins
		if (marginTop || marginBottom || horizontalMargins) {
			// Margins are skipped when the params do not support them.
			val currentParams = v.layoutParams as? ViewGroup.MarginLayoutParams
			if (currentParams != null) {
				if (marginTop) {
					currentParams.topMargin = bars.top + startMarginTop
				}
				if (marginBottom) {
					currentParams.bottomMargin = bars.bottom + endMarginBottom
				}
				if (horizontalMargins) {
					val isHorizontallyCentered = ((currentParams is FrameLayout.LayoutParams) && (currentParams.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
						|| ((currentParams is LinearLayout.LayoutParams) && (currentParams.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
						|| ((currentParams is RelativeLayout.LayoutParams) && (currentParams.getRule(RelativeLayout.CENTER_HORIZONTAL) == -1))
					if (isHorizontallyCentered) {
						// Both sides get the larger inset so the view stays centered. For example,
						// insets of left 0 and right 48 add 48 to each margin.
						val maxSideMargin = max(bars.left, bars.right)
						currentParams.leftMargin = leftMargin + maxSideMargin
						currentParams.rightMargin = rightMargin + maxSideMargin
					} else {
						currentParams.leftMargin = leftMargin + bars.left
						currentParams.rightMargin = rightMargin + bars.right
					}
				}
				// Reassigning the params makes the view lay out again with the new margins.
				v.layoutParams = currentParams
			}
		}
		insets
	}
	
	// Forces a dispatch so the listener runs even if the window already delivered its insets.
	requestApplyInsets()
}
