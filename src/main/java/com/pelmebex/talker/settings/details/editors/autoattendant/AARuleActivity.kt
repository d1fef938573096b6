/*
 * Lets the user view, edit, create and delete one auto-attendant rule. The rule arrives as JSON in
 * the launching intent and is decoded into a MutableRule held by the activity. Every editor writes
 * back through a setter that ends in updateViews to redraw the summary rows; the editors are
 * nested dialogs, NameDialog, or picker activities whose results come back through
 * onActivityResult2. Saving turns the rule back into AAData.Rule and compares its JSON with the
 * string the screen was opened with. Only when they differ does it call AutoAttendant.saveRule,
 * under a non-cancelable progress dialog, and the isWaiting flag links that request to the
 * AutoAttendant listener: an update closes the screen, an error keeps it open with a toast.
 * Editing depends on the memberscardAutosecretaryManage permission, which is checked again
 * whenever the profile reports a permission change.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityAaRuleBinding

import java.io.File

import kotlinx.serialization.builtins.nullable

import ellevio.config.BuildType
import ellevio.mango.AutoAttendant.AAData
import ellevio.mango.AutoAttendant.AAMutableData
import ellevio.mango.AutoAttendant.AutoAttendant
import ellevio.mango.AutoAttendant.asSchedule
import ellevio.mango.AutoAttendant.getNameResourceId
import ellevio.mango.AutoAttendant.toMutableCopy
import ellevio.messenger.Profile
import ellevio.messenger.VcardStorage
import ellevio.messenger.abonentIdFromAccount
import ellevio.messenger.accountFromAbonentId
import ellevio.serialization.scheduleJson
import ellevio.singletons.Log
import ellevio.ui.dialogs.IndeterminateProgressDialog
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.ActivityWithResult
import ellevio.utils.FragmentWithResult
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.generateUniqueInt
import ellevio.utils.isEmail
import ellevio.utils.isPhoneNumber
import ellevio.utils.isSipNumber
import ellevio.utils.setEnabledChildren
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.showToast
import ellevio.utils.showWhenResumed
import ellevio.utils.takeIfNotEmpty

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * NameDialog hands its result back through the Listener interface, while the nested dialog classes
 * below reach this screen by casting their host activity to AARuleActivity and calling its public
 * setters.
 */
class AARuleActivity : ActivityWithResult(), NameDialog.Listener {
    private lateinit var binding: ActivityAaRuleBinding
    /**
     * True from the moment a save or delete request is sent until the AutoAttendant listener
     * reports success or failure; it decides whether listener callbacks finish the screen and
     * whether a back press saves again.
     */
    private var isWaiting = false
    /**
     * Injected services: autoAttendant holds the loaded rules, groups and melodies and performs
     * saves and deletes, profile supplies permissions, and vcards resolves contact names for the
     * action summary.
     */
    private val autoAttendant: AutoAttendant = Injekt.get()
    private val profile: Profile = Injekt.get()
    private val vcards: VcardStorage = Injekt.get()

    /**
     * Request codes are generated per instance so onActivityResult2 can tell the picker results
     * apart; the group and contact codes are public because ActionDialog starts those pickers on
     * this activity's behalf.
     */
    private val pickMessageCode = generateUniqueInt()
    val pickGroupCode = generateUniqueInt()
    val pickContactCode = generateUniqueInt()
    private val scheduleCode = generateUniqueInt()

    /**
     * Editable mirror of AAData.Rule with the same nine fields in the same order, so setters can
     * change one field at a time before toRule builds the rule to save.
     */
    class MutableRule(
        var id: Int?,
        var name: String,
        var active: Boolean,
        var directions: Set<AAData.CallType>,
        var schedule: AAData.Schedule?,
        var noAnswerTimeout: Int,
        var melody: Long?,
        var actions: List<AAData.Action>,
        var notifications: List<AAData.Action>
    ) {
        companion object {
            /**
             * Fills in nullable fields: a null active flag becomes false, null or empty actions
             * become a single END_CALL action, and null notifications become an empty list, so the
             * screen always has at least one action to show.
             */
            fun fromRule(rule: AAData.Rule) = rule.run {
                MutableRule(id,
                    name,
                    run {
                        val s = active
                        s == true
                    },
                    directions,
                    schedule,
                    noAnswerTimeout,
                    melody,
                    actions?.takeIfNotEmpty() ?: listOf(AAData.Action(AAData.ActionType.END_CALL)),
                    this.notifications ?: listOf())
            }

            /**
             * Applies the same END_CALL fallback when the action list is empty and copies every
             * other field as it is, including an id the caller may already have cleared.
             */
            fun toRule(rule: MutableRule): AAData.Rule = rule.run {
                AAData.Rule(id,
                    name,
                    active,
                    directions,
                    schedule,
                    noAnswerTimeout,
                    melody,
                    actions.takeIfNotEmpty() ?: listOf(AAData.Action(AAData.ActionType.END_CALL)),
                    notifications)
            }
        }
    }

    /**
     * Starting value for a new rule: the default rule switched to active. It is kept whenever the
     * intent carries no rule or the rule cannot be decoded.
     */
    var rule: MutableRule = MutableRule.fromRule(AAData.Rule.DEFAULT).apply { active = true }
    /**
     * The exact JSON the screen was opened with, used by saveAndFinish to detect changes. For a
     * new rule it stays empty, so a new rule always differs and is always sent.
     */
    private var originalRule: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAaRuleBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adjustActivityInsets(StatusStyle.light,
            topBound = binding.toolbar,
            bottomBound = binding.frame,
            navigationBarStyle = NavigationStyle.light)
        // Toolbar navigation and the system back gesture both go to backPressed, which may save
        // instead of just closing.
        binding.toolbar.configureBackNavigation(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = backPressed()
        })

        // The extra is stored in originalRule before the empty check and is then decoded and
        // filled in by fromRule. A missing or empty extra keeps the default rule, and a decoding
        // error is logged and falls back to it as well, leaving the id null.
        rule = try {
            intent?.getStringExtra(ARG_RULE)?.also { originalRule = it }?.takeIf { it.isNotEmpty() }?.run {
                scheduleJson.decodeFromString(
                    AAData.Rule.serializer(),
                    this)
            }?.run(MutableRule::fromRule) ?: rule
        }
        catch (e: Exception) {
            Log.w(MutableRule::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            rule
        }

        // A non-null id marks an existing rule. A null id means the screen creates a new rule,
        // which changes the title, hides the toggle, and makes the create menu item available.
        supportActionBar?.setTitle(if (rule.id != null)
            R.string.autoattendant_rule
        else
            R.string.autoattendant_new_rule)
        binding.toggle.visibility = if (rule.id != null)
            View.VISIBLE
        else
            View.GONE
        // Switching the toggle writes the flag into the rule and redraws. A rule whose id is 0 is
        // saved as soon as it is switched on, because saveAndFinish closes without saving while
        // such a rule is inactive.
        binding.toggle.setOnCheckedChangeListener { _, isChecked ->
            rule.active = isChecked
            updateViews()
            if (isChecked && rule.id == 0)
                saveAndFinish()
        }

        // Each row opens its own editor. The name comes back through onNameEntered, the dialogs
        // call the public setters, and the schedule, message and picker activities report through
        // onActivityResult2.
        binding.nameIcon.setOnClickOnceListener {
            NameDialog.new(rule.name).showWhenResumed(this)
        }
        binding.schedule.setOnClickOnceListener {
            // The schedule editor gets a mutable copy, so the rule changes only when that editor's
            // result is decoded in onActivityResult2.
            AARuleScheduleActivity.show(this,
                scheduleCode,
                rule.schedule?.toMutableCopy())
        }
        binding.directions.setOnClickOnceListener {
            DirectionsDialog().showWhenResumed(this)
        }
        binding.timeout.setOnClickOnceListener {
            TimeoutDialog().showWhenResumed(this)
        }
        binding.message.setOnClickOnceListener {
            // The current melody id is passed as text; the picker returns its choice as text in
            // the arg1 extra.
            AARulePickMessageActivity.pick(this, pickMessageCode, rule.melody?.toString())
        }
        binding.actions.setOnClickOnceListener {
            ActionDialog().showWhenResumed(this)
        }
        binding.notifications.setOnClickOnceListener {
            NotificationsDialog().showWhenResumed(this)
        }
        // The delete row is already hidden for new rules by updateViews; the id check also keeps a
        // click from opening the confirmation for them.
        binding.delete.setOnClickOnceListener {
            if (rule.id != null)
                DeleteDialog().showWhenResumed(this)
        }
    }

    /**
     * Listeners are attached only while the screen is resumed. Views are redrawn here so that
     * groups, melodies or permissions that changed while it was paused are shown.
     */
    override fun onResume() {
        super.onResume()
        autoAttendant.addListener(autoAttendantListener)
        profile.addListener(profileListener)
        updateViews()
    }

    override fun onPause() {
        profile.removeListener(profileListener)
        autoAttendant.removeListener(autoAttendantListener)
        super.onPause()
    }

    /**
     * The create item appears only for a new rule when the user may manage rules. updateViews
     * calls invalidateOptionsMenu, so this is evaluated again after each change.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (rule.id == null && profile.permissions.memberscardAutosecretaryManage)
            menuInflater.inflate(R.menu.menu_create, menu)
        return true
    }

    /**
     * Both the home button and the create item go through the same save paths as the back gesture;
     * every selection is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> backPressed()
            R.id.action_create -> saveAndFinish()
        }
        return true
    }

    /**
     * An existing rule is saved on the way out unless a request is already pending. A new rule is
     * created only through the create menu item, so backing out of it discards it.
     */
    private fun backPressed() {
        if (rule.id != null && !isWaiting)
            saveAndFinish()
        else
            finish()
    }

    /**
     * Each picker reports its value as text in the arg1 extra. Only RESULT_OK results are used, so
     * a cancelled picker leaves the rule unchanged.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            pickMessageCode -> {
                if (resultCode == RESULT_OK)
                    // Text that is not a number becomes null, which clears the melody and shows
                    // the no-message label.
                    data?.getStringExtra("arg1")?.let {
                        setMessage(it.toLongOrNull())
                    }
            }
            pickGroupCode -> {
                if (resultCode == RESULT_OK)
                    data?.getStringExtra("arg1")?.let {
                        // An empty group id is ignored rather than stored as a redirect.
                        if (it.isNotEmpty())
                            setToGroupAction(it)
                    }
            }
            pickContactCode -> {
                if (resultCode == RESULT_OK)
                    data?.getStringExtra("arg1")?.let {
                        // The picker returns an account, which is converted to an abonent id and
                        // stored as that id's text. updateViews later turns the id back into an
                        // account to find the contact's display name.
                        it.abonentIdFromAccount
                    }?.toString()?.let {
                        setToContactAction(it)
                    }
            }
            scheduleCode -> {
                // An empty string or a decoding error yields null. The safe call passes that null
                // on to setSchedule, so the rule is left without a schedule and shows as any time.
                if (resultCode == RESULT_OK) {
                    data?.getStringExtra("arg1")?.let {
                        if (it.isNotEmpty()) {
                            try {
                                scheduleJson.decodeFromString(
                                    AAMutableData.Schedule.serializer().nullable,
                                    it)
                            }
                            catch (e: Exception) {
                                Log.w(AAMutableData.Schedule::class.java.name, e)
                                BuildType.devFeatures.logs.showValidationExceptions
                                null
                            }
                        }
                        else null
                    }?.asSchedule().let {
                        setSchedule(it)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds every visible value from rule and the current permission, and runs after each
     * change. It reads autoAttendant.get() for the rule count, melodies and groups, so data loaded
     * later is reflected on the next redraw.
     */
    private fun updateViews() {
        binding.toggle.isChecked = rule.active
        binding.toggle.isEnabled = profile.permissions.memberscardAutosecretaryManage
        binding.toggle.alpha = if (binding.toggle.isEnabled) 1f else 0.5f
        // Editing rows are disabled when the rule is inactive or the user lacks the permission.
        // The toggle and delete row are dimmed to half opacity only when the permission is
        // missing.
        binding.content.setEnabledChildren(
            rule.active && profile.permissions.memberscardAutosecretaryManage)
        binding.delete.isEnabled = profile.permissions.memberscardAutosecretaryManage
        binding.delete.alpha = if (binding.delete.isEnabled) 1f else 0.5f
        // Delete is shown only for an existing rule with a non-zero id and only while at least two
        // rules exist, so the last remaining rule cannot be removed from this screen.
        binding.delete.visibility = if (rule.id != null &&
            rule.id != 0 &&
            autoAttendant.get().rules.size > 1)
            View.VISIBLE
        else
            View.GONE

        // An empty name is replaced with a numbered default and written into the rule, so it is
        // saved along with it. With 3 rules loaded, the default uses the number 4.
        if (rule.name.isEmpty())
            rule.name = getString(R.string.autoattendant_rule_n, autoAttendant.get().rules.size + 1)
        binding.nameValue.text = rule.name
        binding.scheduleValue.text = rule.schedule?.let {
            it.toString(resources)?.takeIfNotEmpty()
        } ?: getString(R.string.aa_schedule_any_time)
        binding.directionsValue.text = rule.directions
            .map { getString(it.getNameResourceId()) }
            .joinToString()
            .takeIfNotEmpty() ?: getString(R.string.aa_notification_no)
        // The timeout value serves both to pick the plural form and as the format argument.
        binding.timeoutValue.text = resources
            .getQuantityString(R.plurals.aa_no_answer_value,
                rule.noAnswerTimeout,
                rule.noAnswerTimeout)
        // A null melody id, or one not found among the loaded melodies, shows the no-message
        // label.
        binding.messageValue.text = autoAttendant.get().melodies
            .find {
                it.id == rule.melody
            }
            ?.name ?: getString(R.string.aa_play_message_no_message)
        // Each action is labelled with its type's name plus a parameter that is resolved where
        // possible. Labels are joined with commas, and an empty result shows the no-notification
        // label.
        binding.actionsValue.text = rule.actions
            .run {
                val groups = autoAttendant.get().groups
                map {
                    when (it.type) {
                        AAData.ActionType.END_CALL -> getString(AAData.ActionType.END_CALL.getNameResourceId())
                        AAData.ActionType.VOICE_MAIL -> {
                            "${getString(it.type!!.getNameResourceId())}: ${it.param}"
                        }
                        AAData.ActionType.REDIRECT_TO_GROUP -> {
                            // A group id that is not a number becomes -1, which matches no group,
                            // so the raw parameter is shown instead of a group name.
                            val id = it.param?.toLongOrNull() ?: -1
                            val group = groups.find { g -> g.id == id }
                            "${getString(it.type!!.getNameResourceId())}: ${group?.name ?: it.param}"
                        }
                        AAData.ActionType.REDIRECT_TO_MEMBER -> {
                            // The parameter is the abonent id stored by setToContactAction. An
                            // unparsable value gives an empty account, and the name shown is
                            // whatever the vcard storage returns for it.
                            val abonentId = it.param?.toLongOrNull()
                            val account = abonentId?.accountFromAbonentId.orEmpty()
                            val vcard = this@AARuleActivity.vcards.vcard(account)
                            "${getString(it.type!!.getNameResourceId())}: ${vcard.displayName}"
                        }
                        AAData.ActionType.REDIRECT_TO_NUMBER -> {
                            val timeout = it.timeout
                            val text = getString(it.type!!.getNameResourceId())
                            // The timeout suffix appears only for a positive timeout.
                            // setNumberAction stores 0 as null, so a redirect without a timeout
                            // shows just the label and the number.
                            if (timeout != null && timeout > 0) {
                                "$text: ${it.param} (${getString(R.string.telephony_call_receiver_timeout_time_fmt,
                                    timeout)})"
                            }
                            else {
                                "$text: ${it.param}"
                            }
                        }
                        else -> "${it.type?.getNameResourceId()?.let {
                            getString(it)
                        } ?: "?"}: ${it.param}"
                    }
                }
                    .joinToString()
            }
            .takeIfNotEmpty() ?: getString(R.string.aa_notification_no)
        // Notifications are listed one per line. An action with no type shows a question mark
        // before its parameter.
        binding.notificationsValue.text = rule.notifications.joinToString(",\n") {
            "${it.type?.getNameResourceId()?.let {
                getString(it)
            } ?: "?"}: ${it.param}"
        }.takeIfNotEmpty() ?: getString(R.string.aa_notification_no)

        // Rebuilds the options menu, because whether the create item appears depends on the rule
        // id and the permission.
        invalidateOptionsMenu()
    }

    /**
     * A permission change redraws the screen, enabling or disabling editing at once.
     */
    private val profileListener = object : Profile.Listener {
        override fun onUserPermissionsChanged() {
            updateViews()
        }
    }

    /**
     * Only update and error events matter here; they end the save or delete started by
     * saveAndFinish or deleteRule, while melody and file events are ignored.
     */
    private val autoAttendantListener = object : AutoAttendant.Listener {
        override fun onUpdate(data: AAData) {
            onWaitingDone()
        }

        override fun onUpdateMelodies(data: AAData) {}

        override fun onError(error: Throwable) {
            onWaitingError(error)
        }

        override fun onGotFile(melody: AAData.Melody, file: File?) {}
    }

    /**
     * While a request is pending, any AutoAttendant update is taken as its completion and closes
     * the screen. Without a pending request, updates are ignored.
     */
    private fun onWaitingDone() {
        if (!isWaiting)
            return
        isWaiting = false
        finish()
    }

    /**
     * The pending flag is cleared first, so dismissing the progress dialog does not close the
     * screen, even though its onDismiss calls onWaitingDone. The user stays on the rule, sees the
     * error as a toast, and can try to save again.
     */
    private fun onWaitingError(error: Throwable) {
        if (!isWaiting)
            return
        isWaiting = false
        // The progress dialog is looked up by its class-name tag; if nothing is found under that
        // tag, nothing is dismissed.
        supportFragmentManager
            .findFragmentByTag(UpdatingDialog::class.java.name)
            ?.let {
                it as? UpdatingDialog
            }?.dismiss()
        showToast(error.toString())
    }

    /**
     * The order of checks matters: an inactive rule with id 0 closes without saving, then a user
     * without the manage permission closes without saving, and only after that is the rule
     * converted and compared.
     */
    private fun saveAndFinish() {
        if (rule.id == 0 && !rule.active) {
            finish()
            return
        }
        if (!profile.permissions.memberscardAutosecretaryManage) {
            finish()
            return
        }

        val (original, save) = MutableRule.run {
            // An id of 0 is cleared before conversion, so the rule is sent as a new one; this also
            // changes the live rule.
            if (rule.id == 0)
                rule.id = null
            toRule(rule)
        }.let {
            // The encoded JSON is compared with the string the screen was opened with. Identical
            // text means nothing changed, and the screen just closes.
            scheduleJson.encodeToString(AAData.Rule.serializer(), it) to
                it
        }
        if (originalRule != original) {
            // The flag is set before the request so the listener recognises the answer. The
            // non-cancelable progress dialog stops further editing while the request runs.
            isWaiting = true
            UpdatingDialog().showWhenResumed(this)
            // The rule sent includes any default name that updateViews filled in.
            autoAttendant.saveRule(save)
        }
        else
            finish()
    }

    /**
     * Does nothing for a rule without an id. Success and failure follow the same listener path as
     * saving, so a successful delete closes the screen.
     */
    fun deleteRule() {
        rule.id?.let {
            isWaiting = true
            UpdatingDialog().showWhenResumed(this)
            autoAttendant.removeRule(it)
        }
    }

    /**
     * Bottom sheet listing the action kinds. Choosing one dismisses the sheet and then sets
     * END_CALL directly, opens an input dialog, or starts a picker activity whose result reaches
     * onActivityResult2 through the host's request codes.
     */
    class ActionDialog : BottomSheetDialogFragment() {

        override fun getTheme(): Int = R.style.AppNew_BottomSheetDialog

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = super.onCreateDialog(savedInstanceState)
            dialog.setContentView(requireActivity().layoutInflater
                .inflate(R.layout.dialog_aa_actions, null).apply {
                    val endCall = findViewById<TextView>(R.id.actionEndCall)
                    val email = findViewById<TextView>(R.id.actionEmail)
                    val group = findViewById<TextView>(R.id.actionGroup)
                    (activity as AARuleActivity).let {
                        // The group choice is hidden when no groups are loaded.
                        group.visibility = if (it.autoAttendant.get().groups.isNotEmpty())
                            View.VISIBLE
                        else
                            View.GONE
                    }
                    val contact = findViewById<TextView>(R.id.actionContact)
                    val phone = findViewById<TextView>(R.id.actionNumber)
                    endCall.setOnClickOnceListener {
                        (activity as? AARuleActivity)?.let {
                            it.setEndCallAction()
                            dismiss()
                        }
                    }
                    email.setOnClickOnceListener {
                        (activity as? AARuleActivity)?.let {
                            // The sheet is dismissed first, and the next dialog is attached to the
                            // host activity rather than to this sheet.
                            dismiss()
                            ActionEmailDialog().showWhenResumed(it)
                        }
                    }
                    group.setOnClickOnceListener {
                        (activity as? AARuleActivity)?.let {
                            dismiss()
                            AARulePickGroupActivity.pick(it, it.pickGroupCode, null)
                        }
                    }
                    contact.setOnClickOnceListener {
                        (activity as? AARuleActivity)?.let {
                            dismiss()
                            AARulePickContactActivity.pick(it, it.pickContactCode, null)
                        }
                    }
                    phone.setOnClickOnceListener {
                        (activity as? AARuleActivity)?.let {
                            dismiss()
                            ActionNumberDialog().showWhenResumed(it)
                        }
                    }
                })
            return dialog
        }
    }

    /**
     * Confirmation step before deletion; the host is asked to delete only if this fragment is
     * still attached to an AARuleActivity.
     */
    class DeleteDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?) =
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.aa_delete_confirm)
                .setNegativeButton(R.string.btn_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.btn_delete) { dialog, _ ->
                    dialog.dismiss()
                    (activity as? AARuleActivity)?.deleteRule()
                }
                .createThemedYesNo()
    }

    /**
     * Lets the user pick incoming and internal calls; the OK handler accepts the choice only when
     * at least one box is checked.
     */
    class DirectionsDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            var btnOk: Button? = null
            val context = requireContext()
            val view = requireActivity().layoutInflater.inflate(R.layout.dialog_aa_directions, null)
            val incoming = view.findViewById<CheckBox>(R.id.checkIncoming)
            val internal = view.findViewById<CheckBox>(R.id.checkInternal)
            // btnOk is still null at this point, so the initial checks made below do not change
            // the button; the listener affects it only after the dialog setup block has run.
            val changeListener = CompoundButton.OnCheckedChangeListener { _, _ ->
                btnOk?.isEnabled = incoming.isChecked || internal.isChecked
            }
            incoming.setOnCheckedChangeListener(changeListener)
            internal.setOnCheckedChangeListener(changeListener)
            (activity as AARuleActivity).rule.directions.let {
                incoming.isChecked = it.contains(AAData.CallType.INCOMING)
                internal.isChecked = it.contains(AAData.CallType.INTERNAL)
            }
            // The empty positive handler is replaced in the setup block by a listener on the
            // button itself. That keeps the dialog open on an invalid choice instead of letting
            // AlertDialog dismiss it automatically.
            val dialog = AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(R.string.btn_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.btn_ok) { _, _ ->
                }
                .createThemedYesNo { dialog ->
                    btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                        setOnClickListener {
                            if (incoming.isChecked || internal.isChecked) {
                                dialog.dismiss()
                                (activity as? AARuleActivity)?.setDirections(
                                    incoming.isChecked,
                                    internal.isChecked)
                            }
                        }
                    }
                    btnOk?.setTextColor(ContextCompat.getColorStateList(context,
                        R.color.accent_color))
                }
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            return dialog
        }
    }

    /**
     * Edits the no-answer timeout; whole numbers from 0 through 100 are accepted.
     */
    class TimeoutDialog : DialogFragment() {
        /** The OK button, once shown; the dialog's setup and watcher helpers enable it. */
        var btnOk: Button? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The click handler and text watcher below use this local reference, not the btnOk
            // property.
            var btnOk: Button? = null
            val context = requireContext()
            val view = requireActivity().layoutInflater.inflate(R.layout.dialog_aa_timeout, null)
            val editText = view.findViewById<AppCompatEditText>(R.id.value)
            val dialog = AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(R.string.btn_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.btn_ok) { _, _ ->
                }
                .createThemedYesNo { dialog ->
                    editText.selectAll()
                    editText.requestFocus()
                    btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                        setOnClickListener {
                            // The range is checked again on click: non-numbers, negatives and
                            // values above 100 leave the dialog open. For example, 100 is accepted
                            // and 101 is not.
                            val n = editText.text.toString().toIntOrNull()
                            if (n != null && n >= 0 && n < 101) {
                                dialog.dismiss()
                                (activity as? AARuleActivity)?.setTimeout(n)
                            }
                        }
                    }
                    btnOk?.setTextColor(ContextCompat.getColorStateList(context,
                        R.color.accent_color))
                    editText.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                        override fun afterTextChanged(s: Editable?) {
                            // Only a timeout of 0..100 can be confirmed
                            btnOk?.isEnabled = editText.text.toString().toIntOrNull()?.let { it in 0..100 } ?: false
                        }
                    })
                    // The text is set after the watcher is attached, so the OK button's enabled
                    // state matches the current timeout from the start; selectAll then lets typing
                    // replace it.
                    editText.setText((activity as AARuleActivity).rule
                        .noAnswerTimeout.toString())
                    editText.selectAll()
                }
            // Asks the window to show the soft keyboard once it gains focus, so the field can be
            // edited right away.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            return dialog
        }
    }

    /**
     * Progress dialog that cannot be cancelled, shown while a save or delete is pending.
     */
    class UpdatingDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?) =
            IndeterminateProgressDialog(requireContext()).apply {
                setCanceledOnTouchOutside(false)
                setCancelable(false)
                setMessage(resources.getString(R.string.autoattendant_rule_saving))
            }

        /**
         * Dismissal closes the activity if a request is still pending. onWaitingError clears that
         * flag before dismissing, so after an error the screen stays open.
         */
        override fun onDismiss(dialog: DialogInterface) {
            (activity as? AARuleActivity)?.onWaitingDone()
            super.onDismiss(dialog)
        }
    }

    /**
     * Edits the SMS and e-mail notification targets; leaving a field empty drops that
     * notification.
     */
    class NotificationsDialog : DialogFragment() {
        /** The OK button, once shown; the dialog's setup and watcher helpers enable it. */
        var btnOk: Button? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = requireContext()
            val view = requireActivity().layoutInflater.inflate(R.layout.dialog_aa_notifications, null)
            val errorSms = view.findViewById<TextView>(R.id.errorSms)
            val errorEmail = view.findViewById<TextView>(R.id.errorEmail)
            val sms = view.findViewById<AppCompatEditText>(R.id.sms)
            val email = view.findViewById<AppCompatEditText>(R.id.email)
            // Read once, when the dialog is built, to prefill the two fields.
            val notifications = (activity as AARuleActivity).rule.notifications
            val dialog = AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(R.string.btn_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.btn_ok) { _, _ ->
                }
                .createThemedYesNo { dialog ->
                    email.selectAll()
                    sms.selectAll()
                    sms.requestFocus()
                    val btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                        setOnClickListener {
                            // An SMS target is accepted when it is empty, or when it starts with
                            // 79 or 89, is at most 16 characters long and passes isPhoneNumber. A
                            // number starting with 78 is therefore rejected.
                            val phone = sms.text.toString().let {
                                if (it.isEmpty())
                                    true
                                else if ((it.startsWith("79") || it.startsWith("89")) &&
                                    it.length <= 16 &&
                                    it.isPhoneNumber())
                                    true
                                else
                                    false
                            }
                            errorSms.visibility = if (phone) View.GONE else View.VISIBLE
                            // An e-mail target is accepted when it is empty, or when it is at most
                            // 72 characters long and passes isEmail.
                            val emailAddress = email.text.toString().let {
                                if (it.isEmpty())
                                    true
                                else if (it.length <= 72 && it.isEmail())
                                    true
                                else
                                    false
                            }
                            errorEmail.visibility = if (emailAddress)
                                View.GONE
                            else
                                View.VISIBLE

                            // Both fields are checked on every click, so both errors can show at
                            // once; the dialog closes only when both pass.
                            if (phone && emailAddress) {
                                dialog.dismiss()
                                (activity as? AARuleActivity)?.setNotification(sms.text.toString(),
                                    email.text.toString())
                            }
                        }
                    }
                    btnOk?.setTextColor(ContextCompat.getColorStateList(context,
                        R.color.accent_color))
                    val changeListener = object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                        override fun afterTextChanged(s: Editable?) {
                            // Hide the error of the field being edited
                            if (sms.hasFocus())
                                errorSms.visibility = View.GONE
                            else
                                errorEmail.visibility = View.GONE
                        }
                    }
                    sms.addTextChangedListener(changeListener)
                    email.addTextChangedListener(changeListener)
                    // Each field is prefilled from the first notification of its type, or left
                    // empty.
                    notifications.let {
                        sms.setText(it.find {
                            it.type == AAData.ActionType.NOTIFICATION_SMS
                        }?.param ?: "")
                        email.setText(it.find {
                            it.type == AAData.ActionType.NOTIFICATION_EMAIL
                        }?.param ?: "")
                    }
                }
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            return dialog
        }
    }

    /**
     * Edits a redirect to a phone or SIP number with an optional timeout.
     */
    class ActionNumberDialog : DialogFragment() {
        /** The OK button, once shown; the dialog's setup and watcher helpers enable it. */
        var btnOk: Button? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            var btnOk: Button? = null
            val context = requireContext()
            val view = requireActivity().layoutInflater.inflate(R.layout.dialog_aa_action_number, null)
            val error = view.findViewById<TextView>(R.id.error)
            val number = view.findViewById<AppCompatEditText>(R.id.number)
            val timeout = view.findViewById<AppCompatEditText>(R.id.timeout)
            val actions = (activity as AARuleActivity).rule.actions
            val dialog = AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(R.string.btn_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.btn_ok) { _, _ ->
                }
                .createThemedYesNo { dialog ->
                    number.selectAll()
                    number.requestFocus()
                    btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                        setOnClickListener {
                            // A number is valid when isPhoneNumber accepts it, or when it is 2 to
                            // 64 characters long and isSipNumber accepts it.
                            val isValidNumber = number.text.toString().let {
                                it.isNotEmpty() && (it.isPhoneNumber() || (it.length in 2..64 && it.isSipNumber()))
                            }
                            error.visibility = if (isValidNumber) View.GONE else View.VISIBLE
                            // An empty timeout means none; otherwise it must parse to 1 through
                            // 600. Text that is not a number is read as 0, so it fails just as 0
                            // and 601 do.
                            val isValidTimeout = timeout.text.toString().let {
                                it.isEmpty() || (it.toIntOrNull() ?: 0) in 1..600
                            }
                            if (isValidNumber && isValidTimeout) {
                                dialog.dismiss()
                                (activity as? AARuleActivity)?.setNumberAction(
                                    number.text.toString(),
                                    timeout.text.toString().toIntOrNull() ?: 0)
                            }
                        }
                    }
                    btnOk?.setTextColor(ContextCompat.getColorStateList(context,
                        R.color.accent_color))
                    val changeListener = object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                        // OK is enabled while the number is not empty and the timeout is empty or
                        // numeric; the range check happens only on click.
                        override fun afterTextChanged(s: Editable?) {
                            error.visibility = View.GONE
                            btnOk?.isEnabled = number.text.toString().isNotEmpty() &&
                                timeout.text.toString().let { it.isEmpty() || it.toIntOrNull() != null }
                        }
                    }
                    number.addTextChangedListener(changeListener)
                    timeout.addTextChangedListener(changeListener)
                    // Prefilled from an existing number redirect. A null timeout becomes an empty
                    // field rather than the text null.
                    actions.let {
                        it.find {
                            it.type == AAData.ActionType.REDIRECT_TO_NUMBER
                        }.let {
                            number.setText(it?.param ?: "")
                            timeout.setText((it?.timeout ?: "").toString())
                        }
                    }
                }
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            return dialog
        }
    }

    /**
     * Edits the e-mail address used as the parameter of the VOICE_MAIL action.
     */
    class ActionEmailDialog : DialogFragment() {
        /** The OK button, once shown; the dialog's setup and watcher helpers enable it. */
        var btnOk: Button? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            var btnOk: Button? = null
            val context = requireContext()
            val view = requireActivity().layoutInflater.inflate(R.layout.dialog_aa_action_email, null)
            val error = view.findViewById<TextView>(R.id.error)
            val editText = view.findViewById<AppCompatEditText>(R.id.value)
            val actions = (activity as AARuleActivity).rule.actions
            val dialog = AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(R.string.btn_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.btn_ok) { _, _ ->
                }
                .createThemedYesNo { dialog ->
                    editText.selectAll()
                    editText.requestFocus()
                    btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                        setOnClickListener {
                            val email = editText.text.toString()
                            // The address must be non-empty, at most 200 characters long and pass
                            // isEmail. Otherwise the error stays visible until the text changes.
                            if (email.isNotEmpty() &&
                                email.length <= 200 &&
                                email.isEmail()) {
                                dialog.dismiss()
                                (activity as? AARuleActivity)?.setEmailAction(email)
                            }
                            else
                                error.visibility = View.VISIBLE
                        }
                    }
                    btnOk?.setTextColor(ContextCompat.getColorStateList(context,
                        R.color.accent_color))
                    editText.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                        override fun afterTextChanged(s: Editable?) {
                            error.visibility = View.GONE
                            btnOk?.isEnabled = !s.isNullOrEmpty()
                        }
                    })
                    // Prefilled from the first VOICE_MAIL action's parameter. Setting the text
                    // also runs the watcher, which enables OK when the field is not empty.
                    editText.setText(actions
                        .firstOrNull {
                            it.type == AAData.ActionType.VOICE_MAIL
                        }?.param ?: "")
                }
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            return dialog
        }
    }

    /**
     * Cancelling the name dialog leaves the rule unchanged.
     */
    override fun onNameCancel() = Unit

    override fun onNameEntered(name: String) {
        rule.name = name
        updateViews()
    }

    /**
     * Replaces the directions with a set built from the two flags; DirectionsDialog calls this
     * only with at least one flag set.
     */
    fun setDirections(incoming: Boolean, internal: Boolean) {
        rule.directions =
            buildSet<AAData.CallType> {
                if (incoming)
                    add(AAData.CallType.INCOMING)
                if (internal)
                    add(AAData.CallType.INTERNAL)
            }
        updateViews()
    }

    /**
     * A null timeout keeps the current value.
     */
    fun setTimeout(newTimeout: Int?) {
        rule.noAnswerTimeout = newTimeout ?: rule.noAnswerTimeout
        updateViews()
    }

    private fun setMessage(newMessage: Long?) {
        rule.melody = newMessage
        updateViews()
    }

    /**
     * Each action setter replaces the whole action list with a single action, so choosing a new
     * action drops the previous one.
     */
    private fun setEndCallAction() {
        rule.actions = listOf(AAData.Action(AAData.ActionType.END_CALL))
        updateViews()
    }

    fun setEmailAction(newEmail: String?) {
        rule.actions = listOf(AAData.Action(AAData.ActionType.VOICE_MAIL, param = newEmail))
        updateViews()
    }

    /**
     * A timeout of 0 is stored as null, which leaves the timeout out of the saved action and out
     * of the summary.
     */
    fun setNumberAction(number: String, timeout: Int) {
        rule.actions =
            listOf(AAData.Action(AAData.ActionType.REDIRECT_TO_NUMBER,
                param = number,
                timeout = if (timeout == 0) null else timeout))
        updateViews()
    }

    private fun setToGroupAction(newGroupId: String?) {
        rule.actions = listOf(AAData.Action(AAData.ActionType.REDIRECT_TO_GROUP, param = newGroupId))
        updateViews()
    }

    private fun setToContactAction(newContactId: String?) {
        rule.actions =
            listOf(AAData.Action(AAData.ActionType.REDIRECT_TO_MEMBER, param = newContactId))
        updateViews()
    }

    /**
     * Builds the list in SMS-then-e-mail order and skips empty strings. With both empty the rule
     * has no notifications, and the summary shows the no-notification label.
     */
    fun setNotification(sms: String, email: String) {
        rule.notifications =
            ArrayList<AAData.Action>()
                .apply {
                    if (sms.length > 0)
                        add(AAData.Action(AAData.ActionType.NOTIFICATION_SMS, sms))
                    if (email.length > 0)
                        add(AAData.Action(AAData.ActionType.NOTIFICATION_EMAIL, email))
                }

        updateViews()
    }

    private fun setSchedule(newSchedule: AAData.Schedule?) {
        rule.schedule = newSchedule
        updateViews()
    }

    companion object {
        private const val ARG_RULE = "rule"

        /**
         * A null rule opens the screen for a new rule, because no extra is added and onCreate
         * keeps the default. Otherwise the rule travels as JSON under ARG_RULE, and that exact
         * string becomes the baseline for detecting changes.
         */
        fun show(activity: AppCompatActivity, rule: AAData.Rule?) {
            val intent = Intent(activity, AARuleActivity::class.java)
            rule?.let {
                intent.putExtra(ARG_RULE, scheduleJson.encodeToString(AAData.Rule.serializer(), it))
            }
            activity.startActivity(intent)
        }

        /**
         * Same as the activity overload, but the intent is built from the fragment's context and
         * started from the fragment.
         */
        fun show(fragment: FragmentWithResult, rule: AAData.Rule?) {
            val intent = Intent(fragment.context, AARuleActivity::class.java)
            rule?.let {
                intent.putExtra(ARG_RULE, scheduleJson.encodeToString(AAData.Rule.serializer(), it))
            }
            fragment.startActivity(intent)
        }
    }
}
