/*
 * Lets the user collect other phone numbers as chips in a search field and then start an audio
 * group call with them. The `selected` map, from normalized number to display name, holds the
 * participants. updateSelected, inflateSelected and an input filter keep the chips in `filter` in
 * step with it, and notifySelectionUpdated pushes each change to the subtitle, the create action
 * and the members section of the contact list. Text typed after the chips is debounced into the
 * list's search query. Starting the call stores the returned command id, and the MangoCalls
 * listener either finishes the activity or hides the overlay and shows an error for that id.
 */
package com.pelmebex.talker.main.details.conference

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import com.cocosw.bottomsheet.BottomSheet
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.contacts.ContactViewModel
import com.pelmebex.talker.main.master.contacts.MembersSection
import com.pelmebex.talker.main.master.contacts.Section
import com.pelmebex.talker.pick.PickContactBaseActivity

import ellevio.api.mySipAccount
import ellevio.errors.WebCallApiException
import ellevio.http.QueueEndpoint
import ellevio.mango.Calls.MangoCalls
import ellevio.mango.Calls.MangoCallsEndpoints
import ellevio.messenger.AggregatedContact
import ellevio.messenger.FullName
import ellevio.singletons.Metrica
import ellevio.ui.SearchHelper
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.elements.spans.SimpleTextChip
import ellevio.utils.appendSpanned
import ellevio.utils.postDebounced
import ellevio.utils.somethingToDisplayNumber
import ellevio.utils.uiHandler

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class NewAudioConferenceActivity : PickContactBaseActivity() {

    /**
     * Command id of the group call request in flight, or null when none is pending; listener
     * callbacks are compared against it so other requests are ignored.
     */
    private var conferenceRequest: String? = null
    override var searchHelper: SearchHelper? = null
        private set

    override val titleResId: Int
        get() = R.string.conferences_audio_conference
    override val pickNumberResId: Int
        get() = R.string.groupcall_add_member_title
    override val pickByNumberResId: Int
        get() = R.string.groupcall_add_by_number
    override val contentViewId: Int
        get() = R.layout.activity_new_audio_conference

    /**
     * Looked up with findViewById on every access rather than cached.
     */
    private val blockingOverlay: View
        get() = findViewById(R.id.blockingOverlay)
    private val filter: EditText
        get() = findViewById(R.id.filter)

    /**
     * Rebuilds number-to-name pairs from the chips now in the field. Each chip's text is the name
     * plus ", ", which is stripped here so inflateSelected can add it back.
     */
    private val selectedFromEdit: Map<String, String>
        get() {
            val builder = filter.editableText
            val map = mutableMapOf<String, String>()
            var pointer = 0
            val size = builder.length
            while (pointer < size) {
                // Steps through the text run by run, where a run ends wherever any span starts or
                // ends; a run holding a chip yields that chip's tag and name.
                val nextSpan = builder.nextSpanTransition(pointer, size, Any::class.java)
                builder.getSpans(pointer, nextSpan, SimpleTextChip::class.java).firstOrNull()?.let {
                    map[it.tag] = it.text.toString().removeSuffix(", ")
                }
                pointer = nextSpan
            }
            return map
        }

    /**
     * Returns where typed text begins and that text: the first run without a chip starts it, and
     * everything to the end is returned. With only chips the result is the length and an empty
     * string; with empty text it is 0 and an empty string.
     */
    private fun extractTypedText(builder: Spanned): Pair<Int, String> {
        var pointer = 0
        val size = builder.length
        while (pointer < size) {
            val nextSpan = builder.nextSpanTransition(pointer, size, Any::class.java)
            val spans = builder.getSpans(pointer, nextSpan, SimpleTextChip::class.java)
            if (spans.isEmpty()) {
                return pointer to builder.subSequence(pointer, builder.length).toString()
            }
            pointer = nextSpan
        }
        return pointer to ""
    }

    private val filterText: String
        get() {
            val builder = filter.editableText
            return extractTypedText(builder).second
        }

    /**
     * Normalized number to display name. The user is not in it, which is why every count adds one.
     */
    private val selected = mutableMapOf<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subtitle shows selected.size + 1 out of MAX_PARTICIPANTS, so with nothing selected it
        // reads 1 of 8.
        supportActionBar?.subtitle = getString(
            R.string.conferences_audio_conference_count,
            selected.size + 1, MAX_PARTICIPANTS
        )
        // Registered here and removed in onDestroy, so callbacks reach the activity for its whole
        // lifetime.
        mangoCallApi.addListener(mangoCallsListener)
        configureUI()
    }

    override fun onDestroy() {
        mangoCallApi.removeListener(mangoCallsListener)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_create, menu)
        actionWaiting = menu.findItem(R.id.action_waiting)
        actionCreate = menu.findItem(R.id.action_create)?.apply {
            setTitle(R.string.conferences_audio_conference_start)
        }
        // The menu can be created after selections exist, so its enabled state is also set here
        // from the map.
        actionCreate?.isEnabled = selected.isNotEmpty()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_create) {
            createConference()
            Metrica.reportEvent(Metrica.Events.CONFERENCES_AUDIO_CREATE)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun backPressed() {
        // The overlay is up while a call request is pending, and back then leaves the screen
        // directly.
        if (blockingOverlay.visibility == View.VISIBLE) {
            super.backPressed()
            return
        }
        // With a query present, back clears only the typed text and keeps the chips; the next
        // press leaves.
        if (filterText.isNotEmpty()) {
            inflateSelected(selectedFromEdit, "")
            return
        }
        super.backPressed()
    }

    private fun configureUI() {
        contactListAdapter?.onSearchOpen()
        // Rebuilds the field from the chips and text it already holds; this happens before the
        // filters below are attached, so they do not check this setText.
        inflateSelected(selectedFromEdit, filterText)

        val filters = filter.filters
        // Two filters are appended to any existing ones. They also see edits made through the
        // field's Editable, such as updateSelected's deletes and appends.
        filter.filters = filters + arrayOf<InputFilter>(object : InputFilter {
            override fun filter(
                source: CharSequence?,
                start: Int,
                end: Int,
                dest: Spanned?,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                val destSpanned = dest ?: return null
                val insertedLength = end - start
                val replacedLength = dend - dstart
                if (insertedLength == 0 && replacedLength == 0) {
                    return null
                }
                if (insertedLength > 0){
                    // Refuses any insertion once the list is full. During updateSelected's own
                    // append insertionIncrement is 1: after doSelectPhone adds a 7th number, the
                    // chip check is 7 + 1 >= 8 + 1, false, so the chip goes in, while typing
                    // afterwards checks 8 >= 8 and is refused.
                    if (selected.size + 1 >= MAX_PARTICIPANTS + insertionIncrement)
                        return ""

                    // Refuses text inserted where a chip occupies the character at dstart, so
                    // typing cannot land before or between chips.
                    val spans = destSpanned.getSpans(
                        dstart,
                        dstart + 1,
                        SimpleTextChip::class.java
                    )
                    if (spans.isNotEmpty()) {
                        return ""
                    }
                } else {
                    // For a pure deletion, each chip in the deleted range drops its number from
                    // selected, so backspacing over a chip deselects it. Replacements that insert
                    // text take the branch above instead.
                    destSpanned.getSpans(
                        dstart,
                        dend,
                        SimpleTextChip::class.java
                    ).forEach {
                        selected.remove(it.tag)
                        notifySelectionUpdated()
                    }
                }
                return null
            }
        }, object : InputFilter {
            private val textLimit = 70
            override fun filter(
                source: CharSequence?,
                start: Int,
                end: Int,
                dest: Spanned?,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                val destSpanned = dest ?: return null
                val newText = source ?: return null
                val extractedText = extractTypedText(destSpanned)
                // How many more characters the typed part may hold: 70 plus where typed text
                // starts, minus the length left after removing the replaced range. With chips over
                // 3 characters and 68 typed, 70 + 3 - 71 = 2, so a 5-character paste keeps its
                // first 2.
                val remainder =
                    textLimit + extractedText.first - (destSpanned.length - (dend - dstart))
                return when {
                    remainder <= 0 -> ""
                    remainder >= end - start -> null
                    else -> {
                        // Cuts one character earlier when the cut would leave a high surrogate
                        // without its pair; if that leaves nothing, the insert is refused.
                        val saveEnd =
                            if (Character.isHighSurrogate(newText[start + remainder - 1]))
                                start + remainder - 1
                            else
                                start + remainder
                        if (saveEnd == start)
                            ""
                        else
                            newText.subSequence(start, saveEnd)
                    }
                }
            }
        })

        filter.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Search runs 200 ms after the last change, through searchTask, so fast typing
                // leads to one query.
                uiHandler.postDebounced(searchTask, 200)
            }
        })
        filter.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // The Next action is consumed, so the keyboard's Next key does nothing here.
                EditorInfo.IME_ACTION_NEXT -> {
                    return@setOnEditorActionListener true
                }
            }
            return@setOnEditorActionListener false
        }

        // Lets the chips wrap onto up to five lines instead of scrolling sideways.
        filter.setHorizontallyScrolling(false)
        filter.maxLines = 5
    }

    /**
     * Replaces the field with one chip per entry, each a no-break space carrying the name plus ",
     * ", followed by filterText. The entries are then added to selected and the dependent UI is
     * refreshed; a null filterText leaves the search query untouched.
     */
    private fun inflateSelected(
        selectedList: Map<String, String>,
        filterText: String?,
    ) {
        val builder = SpannableStringBuilder()
        for (entry in selectedList) {
            val (contactNumber, contactName) = entry
            builder.appendSpanned(
                "\u00A0", SimpleTextChip(
                    this, contactNumber, "$contactName, "
                ), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        if (filterText != null) {
            builder.append(filterText)
        }
        filter.setText(builder)
        filter.setSelection(filter.length())
        // putAll merges, so entries already in selected but missing from selectedList stay.
        selected.putAll(selectedList)
        notifySelectionUpdated()
        if (filterText != null) {
            contactListAdapter?.onSearchQueryChange(filterText)
        }
    }

    /**
     * Toggles a number. If it is already selected, or the list is full, it is removed when present
     * and otherwise nothing changes; with 7 selected, 7 + 1 >= 8 lets only removals through.
     */
    override fun doSelectPhone(number: String, name: String?) {
        val normalizedNumber = AggregatedContact.normalizeNumberForFilter(number)
        if (selected.containsKey(normalizedNumber) || selected.size + 1 >= MAX_PARTICIPANTS) {
            selected.remove(normalizedNumber)?.let { updateSelected(removedNumber = normalizedNumber) }
            return
        }
        // With no name, a display form of the raw number is stored; notifySelectionUpdated checks
        // whether a name normalizes back to its key.
        val displayName = name ?: number.somethingToDisplayNumber()
        selected[normalizedNumber] = displayName
        updateSelected(normalizedNumber)
    }

    /**
     * Rows in the members section carry their number in account. Other rows may hold several
     * numbers, and each one is normalized and removed.
     */
    override fun removeMember(section: Section, contact: ContactViewModel) {
        if (section is MembersSection) {
            if (selected.remove(contact.account) != null) {
                updateSelected(removedNumber = contact.account)
            }
            return
        }
        val numbers = contactListAdapter?.options?.modelBuilder
            ?.getNumbersToPick(null, contact)
            ?.map { AggregatedContact.normalizeNumberForFilter(it.value) } ?: mutableListOf()
        for (number in numbers) {
            if (selected.remove(number) != null) {
                updateSelected(removedNumber = number)
            }
        }
    }

    /**
     * Brings the chips in line with selected: deletes all typed text and the chip tagged
     * removedNumber, then appends a chip for addedNumber. Keys are normalized numbers.
     */
    private fun updateSelected(addedNumber: String? = null, removedNumber: String? = null) {
        var pointer = 0
        val builder = filter.editableText
        var size = builder.length
        while (pointer < size) {
            val nextSpan = builder.nextSpanTransition(pointer, size, Any::class.java)
            val spans = builder.getSpans(pointer, nextSpan, SimpleTextChip::class.java)
            // Typed text without a chip is dropped along with the removed chip
            if (spans.isEmpty() || spans[0].tag == removedNumber) {
                // pointer stays where it is after a delete because the next run now starts there.
                builder.delete(pointer, nextSpan)
                size = builder.length
                continue
            }
            pointer = nextSpan
        }
        if (addedNumber != null) {
            val text = selected[addedNumber].toString() + ", "
            try {
                // Set around the append so the first input filter lets this chip through even when
                // it fills the list; finally resets it even if the append throws.
                insertionIncrement = 1
                builder.appendSpanned(
                    "\u00A0",
                    SimpleTextChip(this@NewAudioConferenceActivity, addedNumber, text),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } finally {
                insertionIncrement = 0
            }
        }
        notifySelectionUpdated()
    }

    /**
     * Refreshes everything derived from selected: the subtitle count, the create action and the
     * list's members section, then reruns the current search and redraws the list.
     */
    private fun notifySelectionUpdated() {
        supportActionBar?.subtitle = getString(
            R.string.conferences_audio_conference_count,
            selected.size + 1, MAX_PARTICIPANTS
        )
        actionCreate?.isEnabled = selected.isNotEmpty()
        contactListAdapter?.let { adapter ->
            val section = adapter.sections.firstOrNull { it is MembersSection } as? MembersSection
            section?.let {
                it.clear()

                for ((contactPhone, contactName) in selected) {
                    // Only entries whose display name normalizes to their own number go into the
                    // members section, labelled as participants.
                    if (AggregatedContact.normalizeNumberForFilter(contactName) == contactPhone) {
                        it.add(ContactViewModel(ContactViewModel.Type.LOCAL,
                            contactPhone, false, FullName(contactName),
                            null, null, null, null,
                            getString(R.string.conferences_audio_conference_participant),
                            null))
                    }
                }
            }
            // Runs the search at once rather than debounced, so the list reflects the new members
            // section and selection.
            searchTask.run()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Does nothing with an empty selection. Otherwise the waiting state goes up and the call is
     * requested with the user's SIP account and the selected numbers; its command id is kept to
     * match the listener's callbacks.
     */
    private fun createConference() {
        if (selected.isEmpty()) {
            return
        }
        conferenceRequest = null
        animateGroupCall(true)
        val commandId =
            mangoCallApi.makeGroupCall(mySipAccount, selected.keys.toList()).commandId
        conferenceRequest = commandId
    }

    /**
     * Reads filterText when it runs, not when it is posted, so the latest typed text is used.
     */
    private val searchTask = Runnable {
        contactListAdapter?.onSearchQueryChange(filterText)
    }
    /**
     * 0 normally and 1 only while updateSelected appends a chip; see the first input filter.
     */
    private var insertionIncrement = 0

    private var actionWaiting: MenuItem? = null
    private var actionCreate: MenuItem? = null

    /**
     * Swaps the waiting item and the create item, and shows or hides the overlay over the screen.
     */
    private fun animateGroupCall(isAnimating: Boolean) {
        actionWaiting?.isVisible = isAnimating
        actionCreate?.isVisible = !isAnimating
        blockingOverlay.visibility = if (isAnimating) View.VISIBLE else View.GONE
    }

    /**
     * A null contact stands for the typed query, which is normalized and looked up directly.
     * Otherwise the contact counts as selected when any of its numbers is.
     */
    override fun isSelected(section: Section?, contact: ContactViewModel?): Boolean {
        val adapter = contactListAdapter ?: return false
        if (contact == null) {
            val normalizedNumber = AggregatedContact.normalizeNumberForFilter(adapter.searchQuery ?: "")
            return selected.containsKey(normalizedNumber)
        }
        val numbers = adapter.options.modelBuilder.getNumbersToPick(null, contact)
            ?.map { AggregatedContact.normalizeNumberForFilter(it.value) } ?: mutableListOf()
        return numbers.any {
            selected.containsKey(it)
        }
    }

    /**
     * Does nothing when the list is full or the contact has no numbers. Otherwise the numbers,
     * normalized and sorted, are shown in PickNumberDialog, whose choice comes back through
     * doSelectPhone.
     */
    override fun doSelectContactNumber(contact: ContactViewModel) {
        if (selected.size + 1 >= MAX_PARTICIPANTS) {
            return
        }
        val adapter = contactListAdapter ?: return
        val numbers = adapter.options.modelBuilder.getNumbersToPick(null, contact)
            ?.map { AggregatedContact.normalizeNumberForFilter(it.value) }
        val list = ArrayList(numbers ?: emptyList())
        if (list.isEmpty()) {
            return
        }
        list.sort()
        val dialog = PickNumberDialog.newInstance(contact.name.toString(), list)
        dialog.show(supportFragmentManager, "PickNumberDialog")
    }

    private val mangoCallsListener = object : MangoCalls.Listener {
        override fun onCallback(action: QueueEndpoint, commandId: String) {}
        // Handles only errors for this activity's pending create request: it clears the request,
        // removes the overlay and shows a message, with a separate one for the numbers limit.
        override fun onError(action: QueueEndpoint, error: Throwable) {
            if (action is MangoCallsEndpoints.CreateConference) {
                if (action.cmd_id == conferenceRequest) {
                    conferenceRequest = null
                    animateGroupCall(false)

                    val errorMessageResId = when (error) {
                        is WebCallApiException.GroupcallNumbersLimit ->
                            R.string.groupcall_error_to_many_numbers
                        else ->
                            R.string.groupcall_error
                    }

                    ServiceAlertDialog.show(this@NewAudioConferenceActivity, errorMessageResId)
                }
            }
        }

        override fun onConferenceMemberAdded(groupCall: MangoCalls.GroupCall, member: String) {}
        override fun onConferenceUpdated(groupCall: MangoCalls.GroupCall) {
            // A conference reported for the pending command id means the call started, so the
            // screen closes.
            if (conferenceRequest == groupCall.commandId) {
                conferenceRequest = null
                finish()
            }
        }
    }
    /**
     * Resolved from the Injekt registry when the activity is constructed.
     */
    private val mangoCallApi: MangoCalls = Injekt.get()

    /**
     * Pick number dialog
     */

    class PickNumberDialog : DialogFragment() {

        // Builds a bottom sheet that lists each number in display form. Sheet ids are list
        // indexes, so which maps back to allNumbers, and a pick calls doSelectPhone on the host,
        // which toggles that number. Numbers already in the host's selected map are disabled, and
        // missing arguments give an empty list.
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            if (arguments == null)
                arguments = Bundle()
            val presetBundle = arguments!!
            val hostActivity = requireActivity()
            val personName = presetBundle.getString(ARG_NAME) ?: ""
            val allNumbers = presetBundle.getStringArrayList(ARG_NUMBERS) ?: arrayListOf()
            return BottomSheet.Builder(hostActivity, R.style.BottomSheet_PickNumber)
                .title(R.string.conferences_audio_conference_pick_number)
                .listener { _, which ->
                    (hostActivity as? NewAudioConferenceActivity)?.doSelectPhone(allNumbers[which], personName)
                }
                .apply {
                    allNumbers.forEachIndexed { index, s ->
                        sheet(index, s.somethingToDisplayNumber())
                    }
                }
                .build().apply {
                    val newAudioConferenceActivity = hostActivity as? NewAudioConferenceActivity
                    val map = newAudioConferenceActivity?.selected ?: emptyMap()
                    for (i in 0 until allNumbers.size) {
                        menu.getItem(i).isEnabled = !map.containsKey(allNumbers[i])
                    }
                }
        }

        companion object {
            private const val ARG_NAME = "arg1"
            private const val ARG_NUMBERS = "arg2"

            /**
             * The name and numbers travel in the arguments bundle, so they survive when the
             * fragment is recreated.
             */
            fun newInstance(name: String,
                            allNumbers: ArrayList<String>): PickNumberDialog {
                return PickNumberDialog().apply {
                    arguments = Bundle().apply {
                        putString(ARG_NAME, name)
                        putStringArrayList(ARG_NUMBERS, allNumbers)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Counts the user as well, so at most seven numbers can be selected.
         */
        private const val MAX_PARTICIPANTS = 8
    }
}
