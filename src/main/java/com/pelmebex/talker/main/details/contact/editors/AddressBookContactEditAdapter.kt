/*
 * Turns an address-book contact, optionally merged with a second contact's data, into an editable
 * RecyclerView list: one about row, then phone rows, email rows and a description row. The init
 * block builds the items list once; each view holder writes user edits straight back into its item
 * and calls update, which reshapes the phone or email group and recomputes whether saving is
 * allowed. Phone and email groups keep one blank row at their end for new input, within their size
 * caps. Listener receives the save-enabled state and a request to collapse the app bar whenever an
 * edit field gains focus.
 */
package com.pelmebex.talker.main.details.contact.editors

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import java.util.Calendar
import java.util.ConcurrentModificationException
import ellevio.mango.AddressBook.AB
import ellevio.mango.AddressBook.ABPhoneType
import ellevio.mango.AddressBook.MangoAddressBook
import ellevio.messenger.BaseContact
import ellevio.messenger.PhoneKind
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.dialogs.createDatePickerDialog
import ellevio.utils.getFragmentActivity
import ellevio.utils.isSipNumber
import ellevio.utils.removePhonePrefix
import ellevio.utils.truncate

/**
 * insertData fills only what the contact leaves blank, except the name: that is replaced whenever
 * insertData has a non-empty first name.
 */
class AddressBookContactEditAdapter(
    ab: MangoAddressBook,
    contact: AB.Contact,
    private val listener: Listener,
    insertData: BaseContact? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Caps on the number of phone and email rows, including the blank input row.
     */
    companion object {
        const val PHONES_MAX_SIZE = 10
        const val EMAILS_MAX_SIZE = 5
    }

    /**
     * Ordered rows backing the adapter; position in this list is the adapter position, so every
     * insert or removal must be followed by a matching notify call.
     */
    val items = mutableListOf<ContactItem>()
    init {
        val res = App.resources

        val type = AB.getContactBookName(res, ab.availableSources, contact.sourceId)
        // Prefill needs a non-empty first name; an insertData with only a last name keeps the
        // contact's own name.
        val prefillContact = insertData != null && insertData.name.firstName.length>0
        val contactName: String? = if (prefillContact) insertData!!.name.toString() else contact.name
        val org = contact.org
        var orgName = org?.name ?: ""
        // Company, position and website follow the same rule: the contact's value wins unless it
        // is blank.
        if (insertData != null && orgName.isBlank()) {
            orgName = insertData.company.name
        }
        var position = contact.position
        if (insertData != null && position.isBlank()) {
            position = insertData.company.position
        }
        var url = contact.website
        if (contact.website.isBlank() && insertData != null)
            url = insertData.url
        items.add(AboutItem(type,
                            if (contactName.isNullOrBlank()) "" else truncate(contactName, 96),
                            if (orgName.isBlank()) "" else truncate(orgName, 128),
                            truncate(position, 50),
                            truncate(url,255)))        // some sane length limits
        // Phones are gathered in order (contact's own, then inserted numbers, then inserted SIP
        // ids, then one blank row), so the cap below cuts the latest additions first.
        val phones = mutableListOf<AB.Phone>()
        phones.addAll(contact.phones)

        insertData?.phones?.forEach { insertPhone ->
            val type = insertPhone.value.isSipNumber().let {
                if (it) ABPhoneType.SIP
                else
                    insertPhone.let {
                        when (it.kindAsPhone) {
                            PhoneKind.MOBILE -> ABPhoneType.MOBILE
                            PhoneKind.WORK -> ABPhoneType.OTHER
                            PhoneKind.HOME -> ABPhoneType.OTHER
                            PhoneKind.MAIN -> ABPhoneType.MOBILE
                            PhoneKind.WORKFAX -> ABPhoneType.FAX
                            PhoneKind.HOMEFAX -> ABPhoneType.FAX
                            PhoneKind.OTHER -> ABPhoneType.OTHER
                        }
                    }
            }
            // Blank inserted numbers are skipped, but their type is still computed above.
            if (insertPhone.value.isBlank() == false)
                phones += AB.Phone("", insertPhone.value, type, "", "", false)
        }
        insertData?.sipIds?.forEach {
            if (it.value.isNotBlank()) {
                // SIP ids are stored without their phone prefix and always typed SIP.
                var address = it.value.removePhonePrefix()
                val type = ABPhoneType.SIP
                phones += AB.Phone("", address, type, "", "", false)
            }
        }
        //add 'new' row
        phones.add(AB.Phone("", "", ABPhoneType.MOBILE, "", "", false))

        // Deduplicates while keeping order: set.add returns false for a key already seen, so
        // filterTo keeps only the first row with each key. Two rows with the same id and number
        // collapse into one.
        val phonesUnique = Pair(mutableSetOf<String?>(), mutableListOf<AB.Phone?>())
        phones.filterTo(phonesUnique.second) { phone ->
            phonesUnique.first.add("${phone.id}.${phone.phone}.${phone.phone}")
        }

        // Keeps at most PHONES_MAX_SIZE rows. With 10 non-blank phones the trailing blank row is
        // index 10 and gets dropped, so a full group shows no input row.
        phonesUnique.second.forEachIndexed { i, phone ->
            if (i < PHONES_MAX_SIZE) {
                items.add(PhoneItem(phone!!))
            }
        }

        // Emails follow the same gather, blank-row, dedupe and cap steps as phones, keyed on id
        // and address only.
        val emails = mutableListOf<AB.Email>()
        emails.addAll(contact.emails)

        insertData?.emails?.forEach {
            if (it.value.isBlank() == false) {
                var eMail = AB.Email("", it.value, "", false)
                emails += eMail
            }
        }
        emails.add(AB.Email("", "", "", false)) //add an 'empty' email row
        val emailsUnique = Pair(mutableSetOf<String?>(), mutableListOf<AB.Email?>())
        emails.filterTo(emailsUnique.second) { email ->
            emailsUnique.first.add("${email.id}.${email.email}")
        }
        emailsUnique.second.forEachIndexed { i, email ->
            if (i < EMAILS_MAX_SIZE) {
                items.add(EmailItem(email!!))
            }
        }
        // The contact's comment wins unless it is blank and there is insertData, in which case the
        // inserted note is used.
        items.add(DescriptionItem(contact.birthday, if (contact.comment.isBlank() && insertData != null) insertData.note else contact.comment))
    }

    /**
     * Entry point for every edit from a view holder: the phone or email group is reshaped first,
     * then Save is enabled only if an AboutItem exists and its name is not blank.
     */
    internal fun update(item: ContactItem) {
        updateGroup(item)
        listener.setSaveEnabled(!(items.firstOrNull { it.viewType == ContactItem.TYPE_ABOUT } as? AboutItem).let {
            it?.name?.isBlank() ?: true
        })
    }

    /**
     * Keeps each phone or email group to exactly one blank row, placed at the end, while the group
     * is below its cap. Other row types return early.
     */
    private fun updateGroup(item: ContactItem) {
        val position = items.indexOf(item)
        if (position < 0) return
        if (item.viewType != ContactItem.TYPE_PHONE && item.viewType != ContactItem.TYPE_EMAIL) return

        // Pairs each row of the same type with its index in items, giving a snapshot taken before
        // any removal.
        var group = items.withIndex().filter { q ->
            q.value.viewType == item.viewType
        }.map { Pair(it.index, it.value) }

        if (group.isEmpty()) return

        fun isEmpty(item: ContactItem): Boolean {
            return when (item) {
                is PhoneItem -> item.phone.phone.isBlank()
                is EmailItem -> item.email.email.isBlank()
                else -> true
            }
        }

        // The common case: one blank row already exists, so nothing moves.
        val emptyChecks = group.count { isEmpty(it.second) }
        if (emptyChecks == 1) return

        // Deletes every blank row except the one being edited, walking backwards so removals at
        // higher indices leave the stored lower indices valid. Example: phones "1", "" and the
        // user clears "1" to give two blanks; the untouched blank row is removed and the edited
        // row stays.
        var n = group.size
        for (i in group.indices.reversed()) {
            if (group.size != n) throw ConcurrentModificationException()
            val q = group[i]

            if (q.first != position && isEmpty(q.second)) {
                items.removeAt(q.first)
                notifyItemRemoved(q.first)
            }
        }

        // An edited row that is now blank is itself the single blank row, so no new one is needed.
        if (isEmpty(item)) return

        group = items.withIndex().filter { q ->
            q.value.viewType == item.viewType
        }.map { Pair(it.index, it.value) }

        // Adds a blank row after the last row of the group only if the last row is filled.
        // Example: phones "1" and "" where the user types "5" into the blank: no row is blank, the
        // last is "5", and the size is 2, below 10, so a new blank row goes in at the last index +
        // 1.
        if (group.isEmpty() || isEmpty(group.last().second)) return


        when (item.viewType) {
            ContactItem.TYPE_PHONE -> {
                if (group.size < PHONES_MAX_SIZE) {
                    val newPosition = group.last().first + 1
                    items.add(newPosition, PhoneItem(AB.Phone("", "", ABPhoneType.MOBILE, "", "", false)))
                    notifyItemInserted(newPosition)
                }
            }
            ContactItem.TYPE_EMAIL -> {
                if (group.size < EMAILS_MAX_SIZE) {
                    val newPosition = group.last().first + 1
                    items.add(newPosition, EmailItem(AB.Email("", "", "", false)))
                    notifyItemInserted(newPosition)
                }
            }
        }
    }

    /**
     * Called from a row's delete button, which is shown only for non-blank rows.
     */
    private fun removeItem(item: ContactItem) {
        val position = items.indexOf(item)
        if (position < 0) return

        items.removeAt(position)
        // The full refresh rebinds every holder, so the type icon, which is shown only on the
        // first row of each group, moves if the first row was removed.
        notifyDataSetChanged()
        // Re-running the group check on any surviving row restores the blank input row. Example:
        // 10 filled phones with no blank row; deleting one leaves 9 filled, so a blank row is
        // appended. If the group is now empty, nothing is added.
        items.firstOrNull { it.viewType == item.viewType }?.also {
            updateGroup(it)
        }
        // Save stays enabled only while the name is not blank.
        listener.setSaveEnabled(!(items.firstOrNull { it.viewType == ContactItem.TYPE_ABOUT } as? AboutItem).let {
            it?.name?.isBlank() ?: true
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ContactItem.TYPE_ABOUT -> AboutViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_contact_edit_about, parent, false))
            ContactItem.TYPE_PHONE -> PhoneViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_contact_edit_phone, parent, false))
            ContactItem.TYPE_EMAIL -> EmailViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_contact_edit_email, parent, false))
            ContactItem.TYPE_DESCRIPTION -> DescriptionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_contact_edit_description, parent, false))
            else -> throw IllegalArgumentException("unknown viewType")
        }
    }

    /**
     * Holders that do not implement ItemViewHolder are left unbound; all four holders created
     * above do implement it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(items[position])
    }

    override fun getItemViewType(position: Int): Int = items[position].viewType

    override fun getItemCount(): Int = items.size

    interface ItemViewHolder {
        fun bind(item: ContactItem)
    }

    /**
     * viewType doubles as the RecyclerView view type, so onCreateViewHolder must handle every
     * constant declared here.
     */
    open class ContactItem(val viewType: Int) {
        companion object {
            const val TYPE_ABOUT = 1
            const val TYPE_PHONE = 2
            const val TYPE_EMAIL = 3
            const val TYPE_DESCRIPTION = 4
        }
    }

    interface Listener {
        fun setAppBarCollapsed()
        fun setSaveEnabled(enable: Boolean)
    }

    class AboutItem(
            val type: String,
            var name: String,
            var company: String,
            var position: String,
            var website: String
    ) : ContactItem(ContactItem.TYPE_ABOUT)

    /**
     * Edits in any of the four fields rewrite all four item properties at once, so the item always
     * mirrors the whole form.
     */
    inner class AboutViewHolder(val view: View) : RecyclerView.ViewHolder(view), ItemViewHolder {

        private val type = view.findViewById<TextView>(R.id.contact_type)
        internal val name = view.findViewById<AppCompatEditText>(R.id.contact_name)
        internal val company = view.findViewById<AppCompatEditText>(R.id.contact_company)
        internal val position = view.findViewById<AppCompatEditText>(R.id.contact_position)
        internal val website = view.findViewById<AppCompatEditText>(R.id.contact_website)

        /**
         * Null until the first bind; the watcher ignores changes until then.
         */
        internal var item: AboutItem? = null

        private val onTextChanged = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val item = item ?: return
                item.name = name.text.toString()
                item.company = company.text.toString()
                item.position = position.text.toString()
                item.website = website.text.toString()
                update(item)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { /* nothing */ }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { /* nothing */ }
        }

        init {
            val onFocus: (View, Boolean) -> Unit = { _, hasFocus ->
                if (hasFocus) {
                    listener.setAppBarCollapsed()
                }
            }
            name.setOnFocusChangeListener(onFocus)
            company.setOnFocusChangeListener(onFocus)
            position.setOnFocusChangeListener(onFocus)
            website.setOnFocusChangeListener(onFocus)
        }

        /**
         * Watchers are detached while setText runs so that filling the fields from the item does
         * not call update and reshape items during binding.
         */
        override fun bind(item: ContactItem) {
            val item = item as AboutItem
            this.item = item

            name.removeTextChangedListener(onTextChanged)
            company.removeTextChangedListener(onTextChanged)
            position.removeTextChangedListener(onTextChanged)
            website.removeTextChangedListener(onTextChanged)

            type.text = item.type
            name.setText(item.name)
            company.setText(item.company)
            position.setText(item.position)
            website.setText(item.website)

            name.addTextChangedListener(onTextChanged)
            company.addTextChangedListener(onTextChanged)
            position.addTextChangedListener(onTextChanged)
            website.addTextChangedListener(onTextChanged)
        }
    }


    class PhoneItem(var phone: AB.Phone) : ContactItem(ContactItem.TYPE_PHONE)

    inner class PhoneViewHolder(val view: View) : RecyclerView.ViewHolder(view), ItemViewHolder {

        private val image = view.findViewById<ImageView>(R.id.item_image)
        internal val value = view.findViewById<AppCompatEditText>(R.id.item_value)
        private val type = view.findViewById<AppCompatSpinner>(R.id.item_type)
        internal val delete = view.findViewById<ImageView>(R.id.item_delete)
        internal val comment = view.findViewById<AppCompatEditText>(R.id.item_comment)

        internal var item: PhoneItem? = null

        /**
         * The spinner lists labels in this order, so a spinner position is an index into this
         * array.
         */
        internal val phoneTypes = ABPhoneType.values()

        /**
         * Shared by the value and comment fields, so an edit to either one stores both. The delete
         * icon tracks the number only.
         */
        private val onTextChanged = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val item = item ?: return
                val text = value.text ?: ""
                item.phone = item.phone.copy(phone = text.toString(), comment = comment.text.toString())
                delete.visibility = if (text.isNotBlank()) View.VISIBLE else View.INVISIBLE
                update(item)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { /* nothing */ }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { /* nothing */ }
        }

        private val onTypeChanged = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) { /* nothing */ }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                val item = item ?: return

                // Acting only on a real type change also makes the spinner's callback a no-op when
                // it reports the selection set during bind.
                if (item.phone.type != phoneTypes[pos]) {
                    item.phone = item.phone.copy(type = phoneTypes[pos])
                    // SKYPE and SIP take text input with an email-address variation; every other
                    // type gets the phone keypad.
                    value.inputType = when (phoneTypes[pos]) {
                        ABPhoneType.SKYPE, ABPhoneType.SIP -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        else -> InputType.TYPE_CLASS_PHONE
                    }

                    update(item)
                }
            }
        }

        init {
            val onFocus: (View, Boolean) -> Unit = { _, hasFocus ->
                if (hasFocus) {
                    listener.setAppBarCollapsed()
                }
            }
            value.setOnFocusChangeListener(onFocus)
            comment.setOnFocusChangeListener(onFocus)

            delete.setOnClickListener {
                removeItem(item ?: return@setOnClickListener)
            }
        }

        /**
         * The holder's own listeners are detached while the stored values are applied and
         * reattached afterwards, so rebinding never writes back into the item.
         */
        override fun bind(item: ContactItem) {
            val item = item as PhoneItem
            this.item = item

            // Only the first phone row shows the icon, marking the start of the group.
            image.visibility = if (items.firstOrNull { it.viewType == ContactItem.TYPE_PHONE } == item) View.VISIBLE else View.INVISIBLE

            value.removeTextChangedListener(onTextChanged)
            value.setText(item.phone.phone)
            value.addTextChangedListener(onTextChanged)
            value.inputType = when (item.phone.type) {
                ABPhoneType.SKYPE, ABPhoneType.SIP -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                else -> InputType.TYPE_CLASS_PHONE
            }

            // Nulling the listener before a new adapter and selection are set keeps the
            // programmatic selection from being treated as a user choice.
            type.onItemSelectedListener = null
            val adapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_item, phoneTypes.map { it.label })
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            type.adapter = adapter
            type.setSelection(phoneTypes.indexOf(item.phone.type))
            type.onItemSelectedListener = onTypeChanged

            comment.removeTextChangedListener(onTextChanged)
            comment.setText(item.phone.comment)
            comment.addTextChangedListener(onTextChanged)

            // A blank row cannot be deleted, which preserves the group's single blank input row.
            delete.visibility = if (value.text != null && !value.text!!.isBlank()) View.VISIBLE else View.INVISIBLE
        }
    }

    class EmailItem(var email: AB.Email) : ContactItem(ContactItem.TYPE_EMAIL)

    /**
     * Mirrors PhoneViewHolder without a type spinner; value and comment share one watcher that
     * stores both.
     */
    inner class EmailViewHolder(val view: View) : RecyclerView.ViewHolder(view), ItemViewHolder {

        private val image = view.findViewById<ImageView>(R.id.item_image)
        internal val value = view.findViewById<AppCompatEditText>(R.id.item_value)
        internal val delete = view.findViewById<ImageView>(R.id.item_delete)
        internal val comment = view.findViewById<AppCompatEditText>(R.id.item_comment)

        internal var item: EmailItem? = null

        private val onTextChanged = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val item = item ?: return
                val text = value.text ?: ""
                item.email = item.email.copy(email = text.toString(), comment = comment.text.toString())
                delete.visibility = if (text.isNotBlank()) View.VISIBLE else View.INVISIBLE
                update(item)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { /* nothing */ }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { /* nothing */ }
        }

        init {
            val onFocus: (View, Boolean) -> Unit = { _, hasFocus ->
                if (hasFocus) {
                    listener.setAppBarCollapsed()
                }
            }
            value.setOnFocusChangeListener(onFocus)
            comment.setOnFocusChangeListener(onFocus)

            delete.setOnClickListener {
                removeItem(item ?: return@setOnClickListener)
            }
        }

        override fun bind(item: ContactItem) {
            val item = item as EmailItem
            this.item = item

            // Only the first email row shows the icon.
            image.visibility = if (items.firstOrNull { it.viewType == ContactItem.TYPE_EMAIL } == item) View.VISIBLE else View.INVISIBLE

            value.removeTextChangedListener(onTextChanged)
            value.setText(item.email.email)
            value.addTextChangedListener(onTextChanged)
            comment.removeTextChangedListener(onTextChanged)
            comment.setText(item.email.comment)
            comment.addTextChangedListener(onTextChanged)

            delete.visibility = if (value.text != null && !value.text!!.isBlank()) View.VISIBLE else View.INVISIBLE
        }
    }


    /**
     * birthday is epoch millis or null when unset.
     */
    class DescriptionItem(var birthday: Long?, var comment: String) : ContactItem(ContactItem.TYPE_DESCRIPTION)

    inner class DescriptionViewHolder(val view: View) : RecyclerView.ViewHolder(view), ItemViewHolder {

        internal val birthday = view.findViewById<AppCompatEditText>(R.id.contact_birthday)
        internal val comment = view.findViewById<AppCompatEditText>(R.id.contact_comment)
        internal val delete = view.findViewById<ImageView>(R.id.contact_birthday_delete)

        internal var item: DescriptionItem? = null

        /**
         * Watches both the comment and birthday fields. Birthday text changes come only from the
         * picker or the delete button, so the watcher refreshes the delete icon after each of
         * them. Description rows skip the group logic, so update here only recomputes Save.
         */
        private val onTextChanged = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val item = item ?: return
                item.comment = comment.text.toString()
                delete.visibility = if (item.birthday == null) View.INVISIBLE else View.VISIBLE
                update(item)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { /* nothing */ }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { /* nothing */ }
        }

        init {
            val onFocus: (View, Boolean) -> Unit = { _, hasFocus ->
                if (hasFocus) {
                    listener.setAppBarCollapsed()
                }
            }
            comment.setOnFocusChangeListener(onFocus)
            birthday.setOnFocusChangeListener(onFocus)
            // TYPE_NULL suppresses the soft keyboard; the date is chosen only through the picker.
            birthday.inputType = InputType.TYPE_NULL
            // Focusing the field opens the picker; clearing focus on the next frame lets a later
            // tap focus it again and reopen the picker.
            birthday.setOnFocusChangeListener { birthdayText, isFocused ->
                if (isFocused) {
                    (item ?: return@setOnFocusChangeListener).also { item ->
                        val hostActivity = getFragmentActivity(birthdayText.context) ?: return@setOnFocusChangeListener
                        DatePickerFragment(hostActivity,item.birthday,item,this@DescriptionViewHolder).show(hostActivity.supportFragmentManager,"DatePickerFragment")
                        birthdayText.post { birthdayText.clearFocus() }
                    }
                }
            }
            // Clearing the text fires the watcher, which hides this icon because birthday is now
            // null.
            delete.setOnClickListener {
                item?.birthday=null
                birthday.setText(null)
            }
        }

        override fun bind(item: ContactItem) {
            val item = item as DescriptionItem
            this.item = item

            comment.removeTextChangedListener(onTextChanged)
            comment.setText(item.comment)
            comment.addTextChangedListener(onTextChanged)

            birthday.removeTextChangedListener(onTextChanged)

            // Formatted for display only; the item keeps the raw millis.
            birthday.setText(item.birthday?.let { Clock.formatLongDate(it) })
            birthday.addTextChangedListener(onTextChanged)

            delete.visibility = if (item.birthday == null) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Holds the item and holder directly and writes the picked date into both.
     */
    class DatePickerFragment(private val hostActivity: FragmentActivity,
                             private val birthdayValue:Long?,
                             private val item: DescriptionItem,
                             private val holder: DescriptionViewHolder) : DialogFragment() {

        /**
         * Dismissed when paused, so the dialog never outlives the visible screen.
         */
        override fun onPause() {
            dismiss()
            super.onPause()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val c = Calendar.getInstance()
            // With no stored birthday, the picker opens on the current date.
            c.timeInMillis = birthdayValue ?: Calendar.getInstance().timeInMillis
            val year = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)

            // Calendar months are zero-based here; the set call keeps the current time of day, so
            // the stored millis include the hour at which the date was picked.
            return hostActivity.createDatePickerDialog(R.string.action_ok,year,month,day,{ newYear, monthOfYear, dayOfMonth ->
                val picker = Calendar.getInstance().apply {
                    set(newYear, monthOfYear, dayOfMonth)
                }
                val date = picker.timeInMillis
                Log.p(DescriptionViewHolder::class.java.simpleName,"picked birth date = $date ($picker)")

                item.birthday = date
                // Setting the text fires the holder's watcher, which shows the delete icon and
                // recomputes Save.
                holder.birthday.setText(Clock.formatLongDate(date))
            })
        }
    }

}
