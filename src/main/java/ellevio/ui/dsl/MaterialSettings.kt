/*
 * Builds Android settings screens as a Kotlin DSL. Activity extensions install the root content
 * view: a weighted three-column row, a plain scroll view, or an inflated toolbar layout holding a
 * width-bounded scroll view with insets adjusted. The ViewManager extensions then add option rows,
 * separators and buttons inside whatever parent is being built. Each builder creates its view
 * through ankoView with theme 0 and fills title, summary and icon from either a string resource or
 * a CharSequence. Reference rows launch the activity given as the reified type argument and pass
 * the title resource id under ARG_TITLE.
 */
package ellevio.ui.dsl

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import androidx.activity.SystemBarStyle
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import com.pelmebex.talker.R
import java.util.Locale
import ellevio.singletons.Log
import ellevio.ui.elements.BoundNestedScrollView
import ellevio.ui.elements.MaterialButton
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.backgroundColor
import ellevio.ui.helpers.dip
import ellevio.ui.helpers.fparams
import ellevio.ui.helpers.matchParent
import ellevio.ui.helpers.opaque
import ellevio.utils.breakInDebug
import ellevio.utils.configureBackNavigation
import ellevio.utils.currentStackTrace

/**
 * Intent extra key for the reference rows below; its value is the title string resource id as an
 * Int, not the resolved text.
 */
const val ARG_TITLE = "titleResource"

// Horizontal layout: left spacer, central content, right spacer, weighted by resources.
inline fun Activity.spaces(
    centerWeightResId: Int = R.integer.fullscreen_center_weight,
    init: LinearLayout.(LinearLayout.LayoutParams) -> Unit,
): LinearLayout {
    // All three children get width 0, so LinearLayout divides the full width by weight alone; for
    // example, weights 1, 4 and 1 would give the center 4/6 of the width and each spacer 1/6.
    val result = LinearLayout(this)
    result.backgroundColor = ContextCompat.getColor(result.context, R.color.details_background)
    val leftSpaceParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        weight = result.resources.getInteger(R.integer.cardview_left_weight).toFloat()
    }
    val rightSpaceParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        weight = result.resources.getInteger(R.integer.cardview_right_weight).toFloat()
    }

    val centralParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        weight = result.resources.getInteger(centerWeightResId).toFloat()
    }

    // Children are added in call order, so the left spacer must be created before init runs, and
    // the right spacer after it, to keep the content in the middle.
    val leftSpace = result.ankoView({ Space(it) }, theme = 0) {}
    leftSpace.layoutParams = leftSpaceParams

    // init receives centralParams but this function never applies them; the views that init adds
    // must set these params themselves to get the center weight.
    result.init(centralParams)

    val rightSpace = result.ankoView({ Space(it) }, theme = 0) {}
    rightSpace.layoutParams = rightSpaceParams

    // The row replaces the activity's content view and is also returned so callers can keep a
    // reference to it.
    setContentView(result)
    return result
}

fun Activity.nestedScrollView(init: NestedScrollView.() -> Unit): NestedScrollView {
    val result = NestedScrollView(this)
    result.fparams(matchParent, matchParent)
    // init runs before setContentView, so the scroll view is fully populated by the time it
    // becomes the activity's content.
    result.init()
    setContentView(result)
    return result
}

inline fun AppCompatActivity.toolbaredScrollView(
    statusBarStyle: SystemBarStyle,
    @ColorRes backgroundColor: Int = R.color.details_background,
    crossinline init: (BoundNestedScrollView.() -> View)
) {
    // Only a style equal to StatusStyle.light picks the light layout; any other SystemBarStyle
    // gets the dark one.
    val toolbarLayout = layoutInflater.inflate(
            if (statusBarStyle == StatusStyle.light) R.layout.view_toolbared_base_light else R.layout.view_toolbared_base_dark,
            null, false) as LinearLayout

    setContentView(toolbarLayout)
    val toolbar = toolbarLayout.findViewById<Toolbar>(R.id.toolbar)
    toolbar.configureBackNavigation(this)

    // The color is resolved once and used both for the layout background and to derive the
    // navigation bar style, so the two stay matched.
    val backgroundColorValue = ContextCompat.getColor(this, backgroundColor)
    toolbarLayout.backgroundColor = backgroundColorValue
    // The scroll view is appended to the inflated LinearLayout, so its layout params are
    // LinearLayout params and boundNestedScrollView centers it through gravity.
    val scrollView = toolbarLayout.boundNestedScrollView {}
    // init must return the content view; that view, the scroll view and the toolbar are all handed
    // to adjustActivityInsets.
    val content = scrollView.init()
    adjustActivityInsets(
            statusBarStyle,
            scrollView,
            toolbar,
            content,
            navigationBarStyle = NavigationStyle.ofLight(backgroundColorValue))
}

inline fun ViewManager.toolbar(init: ellevio.ui.elements.Toolbar.() -> Unit): ellevio.ui.elements.Toolbar {
    // Fully qualified because the imported androidx Toolbar has the same simple name; this builds
    // the project's own Toolbar class.
    return ankoView({ellevio.ui.elements.Toolbar(it)}, theme = 0) { init() }
}

inline fun ViewManager.nestedScrollView(init: NestedScrollView.() -> Unit): NestedScrollView {
    return ankoView({NestedScrollView(it)}, theme = 0) { init() }
}

inline fun ViewManager.boundNestedScrollView(init: BoundNestedScrollView.() -> Unit): BoundNestedScrollView {
    // boundTo is applied before init, so the width bound and its threshold are already set when
    // the caller adds content.
    val result = ankoView({BoundNestedScrollView(it)}, theme = 0) {
        boundTo(
                resources.getDimensionPixelSize(R.dimen.large_bound_width),
                resources.getDimensionPixelSize(R.dimen.large_bound_width_threshold))
        init()
    }
    // Center the scroll view horizontally inside its parent
    val params = result.layoutParams
    // The params are read only after ankoView returns, and their type depends on the parent;
    // FrameLayout and LinearLayout use gravity while RelativeLayout needs a rule.
    when (params) {
        is FrameLayout.LayoutParams -> params.gravity = Gravity.CENTER_HORIZONTAL
        is LinearLayout.LayoutParams -> params.gravity = Gravity.CENTER_HORIZONTAL
        is RelativeLayout.LayoutParams -> params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        else -> {
            // Any other parent type, or null params, lands here: the wtf log carries the current
            // stack trace, breakInDebug runs, and the params are left uncentered.
            Log.wtf("assert", "Unsupported ViewGroup" + "\n" + currentStackTrace)
            breakInDebug()
        }
    }
    // Assigning the params back through the setter makes the view pick up the changed gravity or
    // rule.
    result.layoutParams = params
    return result
}

inline fun ViewManager.optionSeparator(separatorType: SeparatorOption.Type): SeparatorOption {
    // The constructor reference ::SeparatorOption serves as the view factory; only the separator
    // type is set.
    return ankoView(::SeparatorOption, theme = 0) {
        this.type = separatorType
    }
}

inline fun ViewManager.optionSeparator(@StringRes title: Int, separatorType: SeparatorOption.Type): SeparatorOption {
    return ankoView(::SeparatorOption, theme = 0) {
        this.titleResource = title
        this.type = separatorType
    }
}

inline fun ViewManager.optionThinSeparator(): View {
    return ankoView({View(it)}, theme = 0) {
        // Height is 1 raw pixel rather than a dip value, so the line stays one physical pixel
        // thick on every screen density.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        backgroundColor = 0xffe1e1e1.toInt()
    }
}

inline fun ViewManager.optionThinSeparator(separatorType: SeparatorOption.Type): SeparatorOption {
    return ankoView(::SeparatorOption, theme = 0) {
        this.type = separatorType
        // The dip helper turns 8 into pixels for the device's density before assigning thickness.
        thickness = context.dip(8)
    }
}

inline fun ViewManager.optionThinSeparator(@StringRes title: Int, separatorType: SeparatorOption.Type): SeparatorOption {
    return ankoView(::SeparatorOption, theme = 0) {
        this.titleResource = title
        this.type = separatorType
        thickness = context.dip(8)
    }
}

inline fun ViewManager.optionThinSeparator(title: CharSequence?, separatorType: SeparatorOption.Type): SeparatorOption {
    return ankoView(::SeparatorOption, theme = 0) {
        this.title = title
        this.type = separatorType
        thickness = context.dip(8)
    }
}

inline fun ViewManager.optionActionSeparator(@StringRes title: Int, @DrawableRes icon: Int, separatorType: SeparatorOption.Type): SeparatorActionOption {
    return ankoView(::SeparatorActionOption, theme = 0) {
        this.titleResource = title
        this.iconResource = icon
        this.type = separatorType
    }
}

inline fun ViewManager.optionHint(@StringRes title: Int, noDivider: Boolean = false): HintOption {
    return ankoView(::HintOption, theme = 0) {
        this.titleResource = title
        // noDivider is inverted into dividerVisible, so the divider shows by default; the same
        // mapping recurs in most builders below.
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionThinHint(@StringRes title: Int, noDivider: Boolean = false): ThinHintOption {
    return ankoView(::ThinHintOption, theme = 0) {
        this.titleResource = title
        dividerVisible = !noDivider
        backgroundColor = 0xeeeeee.opaque
    }
}

inline fun <reified T : Any> ViewManager.optionReferenceWithValue(
        @DrawableRes icon: Int,
        @StringRes title: Int,
        value: CharSequence? = null,
        noDivider: Boolean = false): ReferenceValueOption {
    // Because T is reified and the function is inline, T::class.java is available at runtime to
    // build the explicit intent.
    return ankoView(::ReferenceValueOption, theme = 0) {
        iconResource = icon
        this.titleResource = title
        this.summary = value
        // Clicking starts T from the view's own context, with the title resource id added as the
        // ARG_TITLE extra.
        onClicked {
            val intent = Intent(context, T::class.java)
            intent.putExtra(ARG_TITLE, title)
            context.startActivity(intent)
        }
        dividerVisible = !noDivider
    }
}

inline fun <reified T : Any> ViewManager.optionReference(
        @DrawableRes icon: Int,
        @StringRes title: Int,
        noDivider: Boolean = false): ReferenceOption {
    return ankoView(::ReferenceOption, theme = 0) {
        iconResource = icon
        this.titleResource = title
        onClicked {
            val intent = Intent(context, T::class.java)
            intent.putExtra(ARG_TITLE, title)
            context.startActivity(intent)
        }
        dividerVisible = !noDivider
    }
}

inline fun <reified T : Any> ViewManager.optionReference(
        @StringRes title: Int,
        noDivider: Boolean = false): ReferenceOption {
    return ankoView(::ReferenceOption, theme = 0) {
        this.titleResource = title
        // Unlike the icon variant, this row clears dividerHasPadding.
        dividerHasPadding = false
        onClicked {
            val intent = Intent(context, T::class.java)
            intent.putExtra(ARG_TITLE, title)
            context.startActivity(intent)
        }
        dividerVisible = !noDivider
    }
}

inline fun <reified T : Any> ViewManager.optionReference(
        @StringRes title: Int,
        summary: String): ReferenceOption {
    return ankoView(::ReferenceOption, theme = 0) {
        this.titleResource = title
        this.summary = summary
        dividerHasPadding = false
        // The title id is copied into a local that the click lambda captures; the extra carries
        // the same Int as title.
        val fid = title
        onClicked {
            val intent = Intent(context, T::class.java)
            intent.putExtra(ARG_TITLE, fid)
            context.startActivity(intent)
        }
        // This overload has no noDivider parameter, so its divider is always shown.
        dividerVisible = true
    }
}

inline fun <reified T : Any> ViewManager.optionReference(
        @StringRes title: Int,
        @StringRes summary: Int): ReferenceOption {
    return ankoView(::ReferenceOption, theme = 0) {
        this.titleResource = title
        // A summary of -1 means no summary, and summaryResource is then left untouched; the switch
        // and value builders below use the same rule.
        if (summary != -1) this.summaryResource = summary
        dividerHasPadding = false
        val fid = title
        onClicked {
            val intent = Intent(context, T::class.java)
            intent.putExtra(ARG_TITLE, fid)
            context.startActivity(intent)
        }
        dividerVisible = true
    }
}

inline fun <reified T : Any> ViewManager.optionReferenceWithPoint(
        @StringRes title: Int,
        noDivider: Boolean = false): ReferenceOptionWithPoint {
    return ankoView(::ReferenceOptionWithPoint, theme = 0) {
        this.titleResource = title
        this.dividerHasPadding = false
        onClicked {
            val intent = Intent(context, T::class.java)
            intent.putExtra(ARG_TITLE, title)
            context.startActivity(intent)
        }
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionSwitch(
        @StringRes title: Int,
        @StringRes summary: Int = -1,
        value: Boolean = false,
        noDivider: Boolean = false): SwitchOption {
    return ankoView(::SwitchOption, theme = 0) {
        this.titleResource = title
        if (summary != -1) this.summaryResource = summary
        // state only sets the initial position of the switch.
        this.state = value
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionSwitch(
        titleValue: String,
        @StringRes summary: Int = -1,
        value: Boolean = false,
        noDivider: Boolean = false): SwitchOption {
    return ankoView(::SwitchOption, theme = 0) {
        // Takes a ready string as the title instead of a resource id; otherwise it matches the
        // overload above.
        this.title = titleValue
        if (summary != -1) this.summaryResource = summary
        this.state = value
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionGreatSwitch(
        @StringRes title: Int,
        @StringRes summary: Int = -1,
        value: Boolean = false,
        noDivider: Boolean = false): GreatSwitchOption {
    return ankoView(::GreatSwitchOption, theme = 0) {
        this.titleResource = title
        if (summary != -1) this.summaryResource = summary
        this.state = value
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionValue(
        title: CharSequence,
        value: CharSequence,
        noDivider: Boolean = false): ValueOption {
    return ankoView(::ValueOption, theme = 0) {
        this.title = title
        summary = value
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionValue(
        value: CharSequence,
        @StringRes summary: Int,
        noDivider: Boolean = false): ValueOption {
    return ankoView(::ValueOption, theme = 0) {
        // The CharSequence called value is shown as the title, and the resource id becomes the
        // summary.
        this.title = value
        if (summary != -1) this.summaryResource = summary
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionValue(
        @StringRes title: Int,
        value: CharSequence,
        noDivider: Boolean = false): ValueOption {
    return ankoView(::ValueOption, theme = 0) {
        this.titleResource = title
        this.summary = value
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionValue(
        @StringRes title: Int,
        @StringRes value: Int): ValueOption {
    // A call with exactly two Int arguments resolves here rather than to the next overload,
    // because Kotlin prefers the candidate that needs no default arguments; this one sets
    // summaryResource with no -1 check.
    return ankoView(::ValueOption, theme = 0) {
        this.titleResource = title
        this.summaryResource = value
        dividerVisible = true
    }
}

inline fun ViewManager.optionValue(
        @StringRes title: Int,
        @StringRes summary: Int,
        noDivider: Boolean = false): ValueOption {
    // Reached from Int arguments only when noDivider is passed explicitly; it skips the summary
    // when summary is -1.
    return ankoView(::ValueOption, theme = 0) {
        this.titleResource = title
        if (summary != -1) this.summaryResource = summary
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionHorizontalPair(noDivider: Boolean = false): HorizontalPairOption {
    return ankoView(::HorizontalPairOption, theme = 0) {
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionHorizontalPair(
        firstValue: CharSequence,
        secondValue: CharSequence,
        noDivider: Boolean = false): HorizontalPairOption {
    return ankoView(::HorizontalPairOption, theme = 0) {
        this.firstValue = firstValue
        this.secondValue = secondValue
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionHorizontalPair(
        @StringRes firstValue: Int,
        secondValue: CharSequence,
        noDivider: Boolean = false): HorizontalPairOption {
    return ankoView(::HorizontalPairOption, theme = 0) {
        // Unlike the other rows, the first value is resolved to a string here instead of being
        // passed as a resource id.
        this.firstValue = resources.getString(firstValue)
        this.secondValue = secondValue
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionAction(
        @StringRes actionTitle: Int,
        noDivider: Boolean = false): ValueOption {
    // An action row is a ValueOption that has only a title, with no summary set.
    return ankoView(::ValueOption, theme = 0) {
        this.titleResource = actionTitle
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionAction(
        @StringRes actionTitle: Int,
        @DrawableRes iconResId: Int,
        noDivider: Boolean = false): ValueOption {
    // Same as the title-only action but also sets an icon; the returned type is still ValueOption.
    return ankoView(::ValueOption, theme = 0) {
        this.titleResource = actionTitle
        this.iconResource = iconResId
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionSeekBar(
        @StringRes titleResId: Int,
        @StringRes valueResId: Int,
        @DrawableRes icon: Int,
        min: Int,
        max: Int,
        value: Int,
        noDivider: Boolean = false): SeekBarOption {
    // The range is assigned before value, in the order min, max, value.
    return ankoView(::SeekBarOption, theme = 0) {
        this.titleResource = titleResId
        this.valueResource = valueResId
        this.iconResource = icon
        this.min = min
        this.max = max
        this.value = value
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.materialButton(@ColorRes color: Int, @ColorRes textColor: Int, @StringRes text: Int): MaterialButton {
    return ankoView({MaterialButton(it)}, theme = 0) {
        this.color = ContextCompat.getColor(context, color)
        setTextColor(ContextCompat.getColor(context, textColor))
        // getText can return styled text; toString drops any spans before the text is upper-cased
        // with the default locale.
        val oldText = resources.getText(text).toString()
        this.text = oldText.uppercase(Locale.getDefault())
    }
}

inline fun ViewManager.optionText(
        @StringRes text: Int,
        noDivider: Boolean = true): TextOption {
    // Text rows default to noDivider = true, so they show no divider unless the caller asks for
    // one.
    return ankoView(::TextOption, theme = 0) {
        this.summaryResource = text
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionLinkedText(
        @StringRes text: Int,
        noDivider: Boolean = true): LinkedTextOption {
    return ankoView(::LinkedTextOption, theme = 0) {
        // The string resource is parsed as HTML in compact mode, so markup in it becomes spans in
        // the summary.
        summary = HtmlCompat.fromHtml(resources.getString(text), HtmlCompat.FROM_HTML_MODE_COMPACT)
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionLink(
        @StringRes actionTitle: Int,
        @DrawableRes iconId: Int,
        noDivider: Boolean = false): LinkOption {
    return ankoView(::LinkOption, theme = 0) {
        this.iconResource = iconId
        this.titleResource = actionTitle
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionLink(
        title: CharSequence?,
        summary: CharSequence?,
        @DrawableRes iconId: Int,
        noDivider: Boolean = false): LinkOption {
    // Nullable title and summary are passed straight through, for rows whose text is built at
    // runtime.
    return ankoView(::LinkOption, theme = 0) {
        this.iconResource = iconId
        this.title = title
        this.summary = summary
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionAction(
        actionTitle: CharSequence,
        @DrawableRes iconResId: Int,
        @DrawableRes actionIconResId: Int,
        noDivider: Boolean = false): ActionOption {
    // A separate ActionOption type that carries a second, action icon besides the leading icon.
    return ankoView(::ActionOption, theme = 0) {
        this.title = actionTitle
        this.iconResource = iconResId
        this.actionIconResource = actionIconResId
        dividerVisible = !noDivider
    }
}

inline fun ViewManager.optionEditText(
        @DrawableRes iconResId: Int,
        @StringRes hintResId: Int): TextEditOption {
    // Only the icon and hint are set; the divider keeps whatever default TextEditOption has.
    return ankoView(::TextEditOption, theme = 0) {
        this.iconResource = iconResId
        this.hintResource = hintResId
    }
}
