/*
 * Builds the SIP call-quality settings page in code. It inflates a toolbar layout, adds a
 * width-bounded scroll view centred horizontally, and fills it with a vertical column of options.
 * The column holds a seek bar for the quality update period in whole seconds and switches for
 * connection-type checking and call quality rating, separated by separator rows. Each option
 * writes straight into `settings`. The switches call `saveSettings()` at once, while the period is
 * only saved by the `saveSettings()` call in `onPause`.
 */
package com.pelmebex.talker.settings.details.editors

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import ellevio.singletons.Log
import ellevio.ui.dsl.SeekBarOption
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.SwitchOption
import ellevio.ui.elements.BoundNestedScrollView
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.backgroundColor
import ellevio.utils.breakInDebug
import ellevio.utils.configureBackNavigation
import ellevio.utils.currentStackTrace

@Suppress("SpellCheckingInspection")
class SipQualityActivity : BaseSettingsPageActivity() {

    override val settingsName: Int = R.string.settings_sip_quality

    override fun inflateSettings() {

        val sip = settings.sip

        val style = StatusStyle.dark
        // The layout variant follows `style`, which is set to the dark status style just above;
        // the same `style` is passed to `adjustActivityInsets` at the end, so the two stay
        // matched.
        val res = if (style == StatusStyle.light) R.layout.view_toolbared_base_light else R.layout.view_toolbared_base_dark
        val layout = layoutInflater.inflate(res, null, false) as LinearLayout
        setContentView(layout)

        val toolbar: Toolbar = layout.findViewById(R.id.toolbar)
        toolbar.configureBackNavigation(this)

        val backgroundColor = ContextCompat.getColor(this, R.color.details_background)
        layout.backgroundColor = backgroundColor

        val scrollable = BoundNestedScrollView(this)
        scrollable.boundTo(
            scrollable.resources.getDimensionPixelSize(R.dimen.large_bound_width),
            scrollable.resources.getDimensionPixelSize(R.dimen.large_bound_width_threshold)
        )
        // The view must be added before its layout params are read below, because the parent
        // creates them during `addView`; a `LinearLayout` parent gives
        // `LinearLayout.LayoutParams`.
        layout.addView(scrollable)

        // Center the scroll view horizontally within its parent
        val scrollableParams = scrollable.layoutParams
        when (scrollableParams) {
            is FrameLayout.LayoutParams -> scrollableParams.gravity = Gravity.CENTER_HORIZONTAL
            is LinearLayout.LayoutParams -> scrollableParams.gravity = Gravity.CENTER_HORIZONTAL
            is RelativeLayout.LayoutParams -> scrollableParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            else -> {
                Log.wtf("assert", "Unsupported ViewGroup\n$currentStackTrace")
                breakInDebug()
            }
        }
        // Assigning the params back makes the changed gravity or rule take effect on the next
        // layout.
        scrollable.layoutParams = scrollableParams

        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        // Integer division drops the remainder, so a stored 2500 ms shows as 2 seconds.
        val seconds = (sip.qualityUpdatePeriodMilliseconds / 1000).toInt()

        SeekBarOption(this).apply {
            titleResource = R.string.call_quality_update_period
            valueResource = R.string.call_quality_update_period_value
            iconResource = 0
            // The slider works in seconds from 1 to 60, so the stored period can only be set in
            // whole seconds from 1000 to 60000 ms.
            min = 1
            max = 60
            value = seconds
            dividerVisible = true
            content.addView(this)

            onChanged {
                // For example, a value of 15 stores 15000 ms. There is no save here, so the change
                // is persisted only when `onPause` runs.
                sip.qualityUpdatePeriodMilliseconds = it.value.toLong() * 1000L
            }
        }

        SeparatorOption(this).apply {
            type = SeparatorOption.Type.Middle
            content.addView(this)
        }

        val checkConnectionType = sip.checkConnectionType
        SwitchOption(this).apply {
            titleResource = R.string.settings_sip_check_connection
            summaryResource = R.string.settings_sip_check_connection_summary
            // The initial state is read once when the page is built; later changes come only from
            // this switch.
            state = checkConnectionType
            dividerVisible = true
            content.addView(this)

            onChanged {
                sip.checkConnectionType = it
                saveSettings()
            }
        }

        SeparatorOption(this).apply {
            type = SeparatorOption.Type.Middle
            content.addView(this)
        }

        val feedback = settings.calls.feedback
        SwitchOption(this).apply {
            titleResource = R.string.settings_calls_quality_rating_title
            summaryResource = R.string.settings_calls_quality_rating_description
            state = feedback
            dividerVisible = true
            content.addView(this)

            onChanged {
                settings.calls.feedback = it
                saveSettings()
            }
        }
        SeparatorOption(this).apply {
            // The `Last` type marks the separator that closes the list, unlike the `Middle` ones
            // between options.
            type = SeparatorOption.Type.Last
            content.addView(this)
        }

        scrollable.addView(content)

        val defaultInsetsColor = backgroundColor
        val navigationInsetsStyle = NavigationStyle.ofLight(defaultInsetsColor)
        // The insets use the same background colour as the page, so the system bar areas blend
        // with it.
        adjustActivityInsets(style, scrollable, toolbar, content, navigationBarStyle = navigationInsetsStyle)
    }

    override fun onPause() {
        super.onPause()
        // Saving here persists the update period, whose handler does not save, and re-saves the
        // switch values.
        saveSettings()
    }
}
