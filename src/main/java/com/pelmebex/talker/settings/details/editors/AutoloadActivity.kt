/*
 * Builds the attachment auto-download settings screen in code: a toolbar base layout is inflated,
 * a width-bounded scroll view is centred inside it, and a vertical column of rows goes into that
 * scroll view. The rows are a mobile-data switch, a Wi-Fi switch, a separator and a hint text.
 * Each switch starts from the matching field of settings.attachments. On every toggle, the switch
 * writes its new state back to that field and calls saveSettings, so a change is stored at once
 * rather than only when the page closes. The column is attached only after all rows are built, and
 * then insets are adjusted.
 */
package com.pelmebex.talker.settings.details.editors

import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import ellevio.singletons.Log
import ellevio.ui.dsl.DslException
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.SwitchOption
import ellevio.ui.dsl.TextOption
import ellevio.ui.elements.BoundNestedScrollView
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.backgroundColor
import ellevio.utils.breakInDebug
import ellevio.utils.configureBackNavigation
import ellevio.utils.currentStackTrace
import ellevio.utils.dpToPx

class AutoloadActivity : BaseSettingsPageActivity() {
    override val settingsName = R.string.settings_attachments_autoload

    override fun inflateSettings() {
        val attachments = settings.attachments

        // This one style chooses both the base layout below and the inset treatment passed to
        // adjustActivityInsets, which keeps the two consistent.
        val statusStyle = StatusStyle.dark
        val layoutId = if (statusStyle == StatusStyle.light) {
            R.layout.view_toolbared_base_light
        } else {
            R.layout.view_toolbared_base_dark
        }
        // The layout is inflated without a parent and then becomes the content view; the cast
        // requires the layout's root element to be a LinearLayout.
        val root = layoutInflater.inflate(layoutId, null, false) as LinearLayout
        setContentView(root)
        val toolbar: Toolbar = root.findViewById(R.id.toolbar)
        toolbar.configureBackNavigation(this)
        // The same colour is reused for the navigation bar style at the end, so the bar matches
        // the page background.
        val color = ContextCompat.getColor(this, R.color.details_background)
        root.backgroundColor = color

        val rootManager: ViewManager = root
        // Since root is a LinearLayout, this cast succeeds here; the exception branch only guards
        // the generic ViewManager path.
        val rootGroup = rootManager as? ViewGroup ?: throw DslException("$rootManager is the wrong parent")
        val scrollView = BoundNestedScrollView(rootGroup.context)
        scrollView.boundTo(
            scrollView.resources.getDimensionPixelSize(R.dimen.large_bound_width),
            scrollView.resources.getDimensionPixelSize(R.dimen.large_bound_width_threshold)
        )
        // This call must come before layoutParams is read below: addView gives the child default
        // params from its LinearLayout parent, so the LinearLayout branch of the when is the one
        // taken.
        rootGroup.addView(scrollView)

        // Center the scroll view horizontally in whatever parent it was added to
        val layoutParams = scrollView.layoutParams
        when (layoutParams) {
            is FrameLayout.LayoutParams -> layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            is LinearLayout.LayoutParams -> layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            is RelativeLayout.LayoutParams -> layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            else -> {
                Log.wtf("assert", "Unsupported ViewGroup" + "\n" + currentStackTrace)
                breakInDebug()
            }
        }
        // Assigning the params back makes the view request a new layout, so the changed gravity or
        // rule takes effect.
        scrollView.layoutParams = layoutParams

        val scrollManager: ViewManager = scrollView
        val scrollGroup = scrollManager as? ViewGroup ?: throw DslException("$scrollManager is the wrong parent")
        val content = LinearLayout(scrollGroup.context)
        // Vertical orientation stacks the rows top to bottom in the order they are added: mobile,
        // Wi-Fi, separator, hint.
        content.orientation = LinearLayout.VERTICAL
        val contentManager: ViewManager = content

        val mobileParent = contentManager as? ViewGroup ?: throw DslException("$contentManager is the wrong parent")
        val mobileOption = SwitchOption(mobileParent.context)
        mobileOption.titleResource = R.string.settings_attachments_autoload_state_mobile
        // The initial state is assigned before onChanged is registered, so no listener is attached
        // yet while the stored value loads.
        mobileOption.state = attachments.autoDownloadOnMobile
        mobileOption.dividerVisible = true
        mobileParent.addView(mobileOption)
        mobileOption.onChanged { state ->
            attachments.autoDownloadOnMobile = state
            saveSettings()
        }

        val wifiParent = contentManager as? ViewGroup ?: throw DslException("$contentManager is the wrong parent")
        val wifiOption = SwitchOption(wifiParent.context)
        wifiOption.titleResource = R.string.settings_attachments_autoload_state_wifi
        wifiOption.state = attachments.autoDownloadOnWifi
        wifiOption.dividerVisible = true
        wifiParent.addView(wifiOption)
        wifiOption.onChanged { state ->
            attachments.autoDownloadOnWifi = state
            saveSettings()
        }

        val separatorParent = contentManager as? ViewGroup ?: throw DslException("$contentManager is the wrong parent")
        val separator = SeparatorOption(separatorParent.context)
        separator.type = SeparatorOption.Type.Last
        separatorParent.addView(separator)

        val hintParent = contentManager as? ViewGroup ?: throw DslException("$contentManager is the wrong parent")
        val hintOption = TextOption(hintParent.context)
        hintOption.summaryResource = R.string.settings_attachments_autoload_hint
        hintOption.dividerVisible = false
        hintParent.addView(hintOption)
        hintOption.setVerticalPadding(0, dpToPx(6))

        // The column is added last, as the scroll view's single child, after every row is already
        // in it.
        scrollGroup.addView(content)

        adjustActivityInsets(
            statusStyle,
            scrollView,
            toolbar,
            content,
            navigationBarStyle = NavigationStyle.ofLight(color)
        )
    }
}
