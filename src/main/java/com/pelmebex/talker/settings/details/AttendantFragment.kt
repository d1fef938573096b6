/*
 * Lists the auto-attendant rules and lets the user open one, or add one when permitted. On resume
 * the fragment registers with AutoAttendant and Profile, shows the cached rules at once, then asks
 * for a refresh. Each update rebuilds the adapter and the toolbar menu. A progress dialog is
 * scheduled 700 ms after a refresh starts and is cancelled by any update or error, so it appears
 * only for slow refreshes. A welcome panel stands in for the list until its button is pressed.
 */
package com.pelmebex.talker.settings.details

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentSettingsAaRulesBinding
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.settings.MasterDetailSettings
import com.pelmebex.talker.settings.details.editors.autoattendant.AARuleActivity
import com.pelmebex.talker.settings.details.editors.autoattendant.AARulesAdapter
import java.io.File
import ellevio.mango.AutoAttendant.AAData
import ellevio.mango.AutoAttendant.AAData.Melody
import ellevio.mango.AutoAttendant.AAData.Rule
import ellevio.mango.AutoAttendant.AutoAttendant
import ellevio.messenger.Profile
import ellevio.ui.dialogs.IndeterminateProgressDialog
import ellevio.ui.helpers.add
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.SpacingItemDecoration
import ellevio.utils.isTablet
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.setOnMenuItemClickOnceListener
import ellevio.utils.showWhenResumed
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class AttendantFragment : SettingsPage() {

    override val titleResId: Int = R.string.autoattendant_title
    private val profile: Profile = Injekt.get<Profile>()
    private val autoAttendant: AutoAttendant = Injekt.get<AutoAttendant>()

    private var _fragmentView: FragmentSettingsAaRulesBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView and throws outside that window. The
     * listeners that use it are registered only between onResume and onPause.
     */
    private val fragmentView get() = _fragmentView!!
    /**
     * Stays null until the first update or error; onError uses this to tell whether anything has
     * been shown yet.
     */
    private var adapter: AARulesAdapter? = null

    private val aaListener = object : AutoAttendant.Listener {
        override fun onUpdate(data: AAData) {
            hideUpdating()
            // Copies the rules, so adding the stub and sorting never touch the AutoAttendant data.
            // For example, no rules gives a list holding only the stub, which also hides the add
            // action; rules named B and A show as A, B.
            val items = ArrayList(data.rules)
            if (items.isEmpty()) items += stubRule
            if (items.size > 1) items.sortBy { it.name }
            adapter = AARulesAdapter(adapterListener, items)
            fragmentView.list.adapter = adapter
            configureMenu()
        }

        override fun onUpdateMelodies(data: AAData) {
        }

        override fun onError(error: Throwable) {
            hideUpdating()
            // An error before anything was shown renders AAData.EMPTY through onUpdate, so the
            // list is not left blank. A later error keeps the list already shown.
            if (adapter == null) onUpdate(AAData.EMPTY)
        }

        override fun onGotFile(melody: Melody, file: File?) {
        }
    }

    private val profileListener = object : Profile.Listener {
        override fun onUserPermissionsChanged() {
            // Re-fetching also re-runs configureMenu through onUpdate, so the add action follows
            // the new permissions.
            updateData()
        }
    }

    private val adapterListener = object : AARulesAdapter.Listener {
        override fun onItemClick(item: Rule) {
            AARuleActivity.show(activity as AppCompatActivity, item)
        }
    }

    /**
     * Tagged with its class name; showUpdatingTask and hideUpdating both find it by that tag.
     */
    class UpdatingDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = IndeterminateProgressDialog(requireContext())
            dialog.setMessage(resources.getString(R.string.connecting_state_updating))
            return dialog
        }
    }

    // Inactive placeholder rule with id 0, shown when there are no rules
    private val stubRule: Rule

    /**
     * Uses App.instance because the fragment has no context while it is being constructed. The
     * listeners above read stubRule only when called, after this block has run.
     */
    init {
        val rule = AARuleActivity.MutableRule.fromRule(Rule.DEFAULT)
        rule.id = 0
        rule.active = false
        rule.name = App.instance.getString(R.string.autoattendant_rule_n, 1)
        stubRule = AARuleActivity.MutableRule.toRule(rule)
    }

    private val showUpdatingTask = Runnable {
        // The tag check stops a second dialog from being stacked when one is already shown.
        if (childFragmentManager.findFragmentByTag(UpdatingDialog::class.java.name) == null) {
            val dialog = UpdatingDialog()
            dialog.showWhenResumed(lifecycle, childFragmentManager, dialog.javaClass.name)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        _fragmentView = FragmentSettingsAaRulesBinding.inflate(inflater, container, false)
        rootView = fragmentView.root
        inflateSettings(fragmentView.frame)
        return fragmentView.root
    }

    override fun onDestroyView() {
        _fragmentView = null
        super.onDestroyView()
    }

    override fun inflateSettings(parent: ViewGroup) {
        fragmentView.frame.adjustSystemInsets(bottom = true)
        val showWelcome = autoAttendant.showWelcome()
        fragmentView.welcome.visibility = if (showWelcome) View.VISIBLE else View.GONE
        // The illustration shows on tablets or in portrait and is hidden on phones in landscape.
        fragmentView.imageContainer.visibility = if (isTablet() || resources.configuration.orientation ==
            Configuration.ORIENTATION_PORTRAIT) View.VISIBLE else View.GONE
        fragmentView.button.setOnClickOnceListener {
            // Records that the welcome should not return, then fades it out and shows the list
            // only when the animation ends.
            autoAttendant.dontShowWelcome()
            if (fragmentView.welcome.visibility == View.VISIBLE) {
                fragmentView.welcome.animate().translationY(0F).alpha(0F).withEndAction {
                    fragmentView.welcome.visibility = View.GONE
                    fragmentView.list.visibility = View.VISIBLE
                }.start()
            }
        }
        fragmentView.list.setHasFixedSize(true)
        fragmentView.list.isNestedScrollingEnabled = false
        fragmentView.list.layoutManager = LinearLayoutManager(requireContext()).apply {
            recycleChildrenOnDetach = true
        }
        fragmentView.list.itemAnimator = null
        fragmentView.list.addItemDecoration(SpacingItemDecoration(requireContext()))
        fragmentView.list.visibility = if (showWelcome) View.GONE else View.VISIBLE
    }

    private fun showUpdating() {
        // Posted on the frame view, so removeCallbacks on the same view can cancel it.
        fragmentView.frame.postDelayed(showUpdatingTask, 700)
    }

    private fun hideUpdating() {
        // Removing the pending task first means a refresh that finishes within 700 ms never shows
        // the dialog.
        fragmentView.frame.removeCallbacks(showUpdatingTask)
        val dialog = childFragmentManager.findFragmentByTag(UpdatingDialog::class.java.name)
            ?: return
        childFragmentManager.beginTransaction().remove(dialog).commit()
    }

    private fun updateData() {
        // Cached data comes first, and the dialog is scheduled after it, so this call's
        // hideUpdating cannot cancel the schedule. Only the refresh's own callback can.
        aaListener.onUpdate(autoAttendant.get())
        showUpdating()
        autoAttendant.refresh()
    }

    override fun onResume() {
        super.onResume()
        // Listeners are added before updateData, so the refresh result reaches aaListener.
        autoAttendant.addListener(aaListener)
        profile.addListener(profileListener)
        // Welcome state is re-read on every resume, since it may have changed while the fragment
        // was paused.
        val showWelcome = autoAttendant.showWelcome()
        fragmentView.welcome.visibility = if (showWelcome) View.VISIBLE else View.GONE
        fragmentView.list.visibility = if (showWelcome) View.GONE else View.VISIBLE
        updateData()
    }

    override fun onPause() {
        // Cancels the pending dialog and unregisters both listeners, so no callback touches the
        // view after pause.
        hideUpdating()
        profile.removeListener(profileListener)
        autoAttendant.removeListener(aaListener)
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the rule from inflateSettings when the orientation changes without recreating
        // the view.
        fragmentView.imageContainer.visibility = if (isTablet() || resources.configuration.orientation ==
            Configuration.ORIENTATION_PORTRAIT) View.VISIBLE else View.GONE
    }

    override fun configureToolbar(host: NavigationHost) {
        super.configureToolbar(host)
        configureMenu()
    }

    private fun configureMenu() {
        val toolbar = (activity as? MasterDetailSettings)?.navigation
            ?.detailsToolbar ?: return
        // Clearing first keeps repeated calls from adding a duplicate add item.
        toolbar.menu.clear()
        // No add action while only the placeholder rule is listed
        if (adapter?.items?.size == 1 && adapter?.items?.first()?.id == 0)
            return
        // Needs the manage permission and fewer than 5 rules in the AutoAttendant data, not in the
        // adapter. With 5 rules no add action appears.
        if (profile.permissions.memberscardAutosecretaryManage &&
                autoAttendant.get().rules.size < 5) {
            val item = toolbar.menu.add(R.string.action_add, R.drawable.toolbar_icon_add).getItem(0)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            item.setOnMenuItemClickOnceListener {
                // Dismisses the welcome the same way its button does, then opens the editor with
                // no rule.
                fragmentView.button.callOnClick()
                with(AARuleActivity) { show(this@AttendantFragment, null) }
                return@setOnMenuItemClickOnceListener true
            }
        }
    }
}
