/*
 * Shows the outgoing telephony lines as a scrolling list grouped by region, marks the row whose
 * number equals the one passed in, and returns the tapped row's number as the activity result. A
 * caller builds the launch intent with pickIntent. onCreate reads the current number and defaults
 * the result to cancelled. inflateSettings rebuilds the whole view from `lines`. While the
 * activity is resumed and the user is authorized, profile changes replace `lines` and rebuild the
 * list.
 */
package com.pelmebex.talker.settings.details.editors

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.pelmebex.talker.R

import ellevio.messenger.OutgoingLines
import ellevio.messenger.Profile
import ellevio.messenger.UserProfile
import ellevio.singletons.Log
import ellevio.ui.dsl.DslException
import ellevio.ui.dsl.LinkOption
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.elements.BoundNestedScrollView
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.backgroundColor
import ellevio.ui.helpers.dip
import ellevio.utils.FragmentWithResult
import ellevio.utils.breakInDebug
import ellevio.utils.configureBackNavigation
import ellevio.utils.currentStackTrace

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class OutgoingLineActivity : BaseSettingsPageActivity()
{
    companion object
    {
        const val ARG_NUMBER = "number"

        // The hard cast throws ClassCastException if the FragmentWithResult is not also a
        // Fragment, because the Fragment is needed for its context.
        fun pickIntent(fragment: FragmentWithResult, number: String): Intent
        {
            return Intent((fragment as Fragment).requireContext(), OutgoingLineActivity::class.java).apply {
                putExtra(ARG_NUMBER, number)
            }
        }
    }

    override val settingsName = R.string.telephony_outgoing_number
    private val profile: Profile = Injekt.get()
    private val userProfile: UserProfile = Injekt.get()
    /**
     * Empty until onCreate reads the extra, and it stays empty if the extra is missing.
     */
    private var currentNumber: String = ""
    private val profileListener = object : Profile.Listener
    {
        override fun onTelephonySettingsChanged()
        {
            // A null outgoingLines gives an empty list, so the rebuilt page holds only the closing
            // separator.
            lines = profile.outgoingLines?.items ?: emptyList()
            inflateSettings()
        }
    }
    /**
     * The first list comes from userProfile, while later updates come from profile, so the two
     * sources can differ until a change event arrives.
     */
    private var lines: List<OutgoingLines.OutgoingLine> = userProfile.outgoingLines.items

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // The number is read before the base onCreate runs, so it is already set when the base
        // class starts.
        currentNumber = intent.getStringExtra(ARG_NUMBER) ?: ""
        super.onCreate(savedInstanceState)
        // Leaving by back navigation without tapping a row therefore reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED)
    }

    // Views can only be attached to a parent that is a ViewGroup
    private fun ViewManager.asParent(): ViewGroup
    {
        // Throws DslException for a ViewManager that is not a ViewGroup, instead of failing later
        // in addView.
        return this as? ViewGroup ?: throw DslException("$this is the wrong parent")
    }

    override fun inflateSettings()
    {
        val statusStyle = StatusStyle.dark
        // statusStyle is fixed to dark, so the dark toolbar layout is always the one inflated.
        val layoutRes = if (statusStyle == StatusStyle.light) R.layout.view_toolbared_base_light else R.layout.view_toolbared_base_dark
        val root = layoutInflater.inflate(layoutRes, null, false) as LinearLayout
        // Each call replaces the whole content view, so a rebuild from the listener discards the
        // old rows and their click handlers.
        setContentView(root)
        val toolbar = root.findViewById<Toolbar>(R.id.toolbar)
        toolbar.configureBackNavigation(this)
        val background = ContextCompat.getColor(this, R.color.details_background)
        root.backgroundColor = background

        val rootParent = root.asParent()
        val scroll = BoundNestedScrollView(rootParent.context)
        scroll.boundTo(
            scroll.resources.getDimensionPixelSize(R.dimen.large_bound_width),
            scroll.resources.getDimensionPixelSize(R.dimen.large_bound_width_threshold)
        )
        rootParent.addView(scroll)

        // Center the scroll view horizontally within its parent
        val scrollParams = scroll.layoutParams
        // The params class depends on the root layout's type. Any other type is logged and the
        // view is left uncentered, and the method carries on.
        when (scrollParams)
        {
            is FrameLayout.LayoutParams    -> scrollParams.gravity = Gravity.CENTER_HORIZONTAL
            is LinearLayout.LayoutParams   -> scrollParams.gravity = Gravity.CENTER_HORIZONTAL
            is RelativeLayout.LayoutParams -> scrollParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            else                           ->
            {
                Log.wtf("assert", "Unsupported ViewGroup" + "\n" + currentStackTrace)
                breakInDebug()
            }
        }
        scroll.layoutParams = scrollParams

        val scrollParent = scroll.asParent()
        val content = LinearLayout(scrollParent.context)
        content.orientation = LinearLayout.VERTICAL

        // The "_" start value makes the first line open a group. Only adjacent lines are grouped:
        // regions [a, a, b, a] produce four rows under three separators, with "a" titled twice.
        var currentGroup = "_"
        for (line in lines)
        {
            // Each new region starts with a titled separator
            if (currentGroup != line.region)
            {
                currentGroup = line.region
                val separatorParent = content.asParent()
                val separator = SeparatorOption(separatorParent.context)
                when (currentGroup)
                {
                    "toll-free" -> separator.title = "8-800"
                    "sip-uac"   -> separator.titleResource = R.string.telephony_outgoing_sip_uac
                    else        -> separator.title = currentGroup
                }
                separator.type = SeparatorOption.Type.NoSpacing
                separator.thickness = separator.context.dip(8)
                separatorParent.addView(separator)
            }

            // Only rows whose number matches currentNumber get the check drawable. All other rows
            // pass 0.
            val icon = when
            {
                line.number == currentNumber -> R.drawable.round_check
                else                         -> 0
            }

            val summary = line.comment ?: ""
            val linkParent = content.asParent()
            val link = LinkOption(linkParent.context)
            link.iconResource = icon
            link.title = line.name
            link.summary = summary
            link.dividerVisible = true
            linkParent.addView(link)
            // Each handler captures its own line and returns that line's number under the same key
            // the caller used for input.
            link.onClicked {
                setResult(Activity.RESULT_OK, Intent().apply { putExtra(ARG_NUMBER, line.number) })
                finish()
            }
        }

        // A closing separator is added after the last row, even when there are no lines.
        val endParent = content.asParent()
        val endSeparator = SeparatorOption(endParent.context)
        endSeparator.type = SeparatorOption.Type.NoSpacing
        endParent.addView(endSeparator)
        scrollParent.addView(content)

        adjustActivityInsets(statusStyle, scroll, toolbar, content, navigationBarStyle = NavigationStyle.ofLight(background))
    }

    /**
     * Nothing is stored here, because the choice goes back to the caller through setResult.
     */
    override fun saveSettings()
    {
    }

    override fun onPause()
    {
        // Removing the listener on pause stops rebuilds while the activity is not in the
        // foreground.
        profile.removeListener(profileListener)
        super.onPause()
    }

    override fun onResume()
    {
        super.onResume()

        // Unauthorized users never get the listener, so their list stays the one read from
        // userProfile.
        if (authStorage.isAuthorized)
        {
            profile.addListener(profileListener)
        }
    }
}
