/*
 * Base fragment for settings screens that inflates a shared page layout and lets each subclass
 * fill its frame through inflateSettings. onCreateView colors the frame, calls inflateSettings
 * once, then adjusts the frame for system insets; reloadUI clears the frame and reruns the same
 * inflation once the view exists. Settings come from the hosting MasterDetailSettings activity, so
 * the fragment must be attached to one. The toolbar and its title follow isDetail.
 */
package com.pelmebex.talker.settings.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.NavigationFragment
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.settings.MasterDetailSettings

import ellevio.messenger.MutableAppSettings
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.ui.helpers.setBackgroundColor
import ellevio.utils.colorValue

abstract class SettingsPage : NavigationFragment() {

    override val contentLayoutId = R.layout.fragment_settings_page

    protected open val isDetail: Boolean = true
    protected abstract val titleResId: Int

    /**
     * The cast throws if the host activity is not a MasterDetailSettings or the fragment is
     * detached.
     */
    protected val settings: MutableAppSettings get() = (activity as MasterDetailSettings).settings
    protected val frame:ViewGroup? get() = view?.findViewById(R.id.frame)
    protected val scrollView:ScrollView? get() = view?.findViewById(R.id.frame_scroll)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val frame = root.findViewById<ViewGroup>(R.id.frame)
        frame.setBackgroundColor(R.color.details_background.colorValue)
        inflateSettings(frame)
        frame.adjustSystemInsets(bottom = true)
        return root
    }

    abstract fun inflateSettings(parent: ViewGroup)

    protected fun reloadUI() {
        // Does nothing when there is no view, so it only takes effect between onCreateView and the
        // destruction of the view.
        val frame = this.frame ?: return
        frame.removeAllViews()
        inflateSettings(frame)
    }

    override fun configureToolbar(host: NavigationHost) {
        if (isDetail) {
            super.configureDetailsToolbar(host)
            host.detailsToolbar.setTitle(titleResId)
        } else {
            super.configureMainToolbar(host)
            host.mainToolbar.setTitle(titleResId)
        }
    }

    protected open fun finish() {
        (activity as? MasterDetailSettings)?.closeDetails()
    }
}
