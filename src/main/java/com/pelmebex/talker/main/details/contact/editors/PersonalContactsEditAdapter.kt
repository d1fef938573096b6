/*
 * Builds the editable rows of a personal-contact editor and keeps them in step with a
 * RecyclerView. The constructor flattens the contact into `contactFields`, a flat list of
 * `PersonalContactField` rows in a fixed order: header, name, company data, the phone, SIP and
 * email groups, then URL, birthday and note. Blank parts of the contact can be filled from an
 * optional `insertData`. Each `ViewHolder` binds one row and writes the user's edits straight back
 * into that row object. After a group row changes, `update` reshapes its group to keep a single
 * empty slot and a primary first row, and the notify calls report each removal, insertion or kind
 * change. The `Listener` is told about Save availability, focus resets, date picking, app bar
 * collapse and groups that hit their limit.
 */
package com.pelmebex.talker.main.details.contact.editors

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.App
import com.pelmebex.talker.R

import java.util.ConcurrentModificationException

import ellevio.messenger.BaseContact
import ellevio.messenger.Company
import ellevio.messenger.ContactType
import ellevio.messenger.EmailKind
import ellevio.messenger.PersonalContact
import ellevio.messenger.PhoneKind
import ellevio.messenger.SipKind
import ellevio.messenger.ValueWithKind
import ellevio.messenger.WebChatContact
import ellevio.messenger.isBlank
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace

/**
 * Adapter whose rows all use one layout. A row's kind, not its view type, decides which widgets
 * are shown. `listener` may already be called from the constructor, when the number of rows
 * exceeds a group's limit.
 */
class PersonalContactsEditAdapter(contact: PersonalContact, private val listener: Listener, insertData: BaseContact? = null) :
    RecyclerView.Adapter<PersonalContactsEditAdapter.ViewHolder>() {
    /**
     * Callbacks to the hosting screen. `setSaveEnabled` follows the first-name row. `resetFocus`
     * runs before any row is removed. `onPickDate` gets the birthday row and its view.
     */
    interface Listener {
        fun setSaveEnabled(enable: Boolean)
        fun resetFocus()
        fun setAppBarCollapsed()
        fun onPickDate(item: PersonalContactField, v: View)
        fun onPhonesCountExceeded()
    }

    /**
     * Set only while attached, so code posted from a focus listener after detach finds null and
     * does nothing.
     */
    private var rv: RecyclerView? = null
    /**
     * Spinner positions map to kinds through these arrays, because each spinner adapter is built
     * from the same array in the same order.
     */
    private val phoneTypes = PhoneKind.values()
    private val sipTypes = SipKind.values()
    private val emailTypes = EmailKind.values()

    /**
     * The single source of rows. Holders mutate these objects in place, so the list always holds
     * the current edited values.
     */
    val contactFields: MutableList<PersonalContactField> = mutableListOf()

    init {
        val isWebChatContact = insertData is WebChatContact

        // добавляем заголовок
        val resources = App.resources

        // A contact of type PERSONAL gets the formatted title. Every other type falls back to the
        // generic personal-contact title.
        val title = when(contact.type) {
            ContactType.PERSONAL -> resources.getString(R.string.profile_contact_x, resources.getString(R.string.profile_contact_type_mtalker))
            else -> resources.getString(R.string.profile_personal_contact)
        }

        // Header row: readonly, shown only as a label, with the title stored as its value.
        contactFields.add(PersonalContactField(PersonalContactField.KIND_TYPE, "", title))

        // добавляем name
        val contactName = when {
            // The whole name is taken from `insertData` only when the contact's name is blank and
            // the inserted first name is not empty. Otherwise the contact's name is kept, even if
            // blank.
            contact.name.isBlank() && insertData != null && insertData.name.firstName.isNotEmpty() -> insertData.name
            else -> contact.name
        }
        contactFields.add(
            PersonalContactField(
                PersonalContactField.KIND_FIRSTNAME,
                "",
                contactName.firstName
            )
        )
        contactFields.add(
            PersonalContactField(
                PersonalContactField.KIND_LASTNAME,
                "",
                contactName.lastName
            )
        )

        // добавляем company
        val company = contact.company
        // Each company part is filled separately. For example, if only the department is blank,
        // the inserted department is used and the contact's own name and position stay.
        val company2 = Company(
            if (insertData != null && company.name.isBlank()) insertData.company.name else company.name,
            if (insertData != null && company.department.isBlank()) insertData.company.department else company.department,
            if (insertData != null && company.position.isBlank()) insertData.company.position else company.position
        )
        contactFields.add(PersonalContactField(PersonalContactField.KIND_COMPANY, "", company2.name))
        contactFields.add(PersonalContactField(PersonalContactField.KIND_DEPARTMENT,"", company2.department))
        contactFields.add(PersonalContactField(PersonalContactField.KIND_POSITION,"", company2.position))

        // добавляем список [phones]
        val contactPhones = contact.phones
        // Phones are capped at 10 rows. `addPhone` is reused for each group's result, and
        // `phonesExceeded` accumulates the results of all groups.
        var addPhone = addListItems(PersonalContactField.KIND_PHONE_PRIMARY, PersonalContactField.KIND_PHONE, contactPhones,
                                    insertData?.phones, 10, PhoneKind.MOBILE.value, "превышено число номеров телефона у контакта ${contact.account}")
        var phonesExceeded = addPhone
        var sipExceeded = false

        // для WebChat sip, www и birthday не добавляются

        if (!isWebChatContact) {
            // добавляем список [sip]
            val contactSipIds = contact.sipIds
            // SIP IDs are capped at 5 rows and are skipped entirely for web-chat inserts.
            addPhone = addListItems(PersonalContactField.KIND_SIP_PRIMARY, PersonalContactField.KIND_SIP, contactSipIds,
                                    insertData?.sipIds, 5, "", "превышено число sip номеров у контакта ${contact.account}")
            sipExceeded = addPhone
            phonesExceeded = phonesExceeded || sipExceeded
        }

        // добавляем список [email]
        val contactEmails = contact.emails

        // Emails are capped at 5 rows. New empty email rows default to the HOME kind.
        addPhone = addListItems(PersonalContactField.KIND_EMAIL_PRIMARY, PersonalContactField.KIND_EMAIL, contactEmails,
            insertData?.emails, 5, EmailKind.HOME.value, "превышено число email у контакта ${contact.account}")
        val emailExceeded = addPhone
        phonesExceeded = phonesExceeded || emailExceeded

        // Called at most once, even if several groups hit their limit.
        if (phonesExceeded) {
            listener.onPhonesCountExceeded()
        }

        if (!isWebChatContact) {
            // добавляем www
            val url = when {
                // The URL, birthday and note each fall back to `insertData` only when the
                // contact's own value is blank or null.
                contact.url.isBlank() && insertData != null -> insertData.url
                else -> contact.url
            }
            contactFields.add(PersonalContactField(PersonalContactField.KIND_URL, "", url))
            // добавляем birthday
            val birthday = when {
                contact.birthday == null && insertData != null -> insertData.birthday
                else -> contact.birthday
            }
            // The birthday row keeps the raw `toString()` of the date in its type slot and the
            // formatted long date as its displayed value. Both are null-safe, giving "" and null
            // when there is no birthday.
            contactFields.add(
                PersonalContactField(
                    PersonalContactField.KIND_BIRTHDAY,
                    birthday?.toString() ?: "",
                    birthday?.let { Clock.formatLongDate(it) })
            )
            // добавляем note
            val note = when {
                contact.note.isBlank() && insertData != null -> insertData.note
                else -> contact.note
            }
            contactFields.add(
                PersonalContactField(
                    PersonalContactField.KIND_NOTE,
                    "",
                    note)
            )
        } else {
            // добавляем webchat source
            insertData as WebChatContact
            // добавляем note
            val note = if (insertData.source.isNotEmpty()) insertData.getNotesSourceText() else null
            // For web chat, the note comes from the chat source's notes text, or stays null when
            // the source is empty. Either way the note is the last row, as in the other branch.
            contactFields.add(
                PersonalContactField(
                    PersonalContactField.KIND_NOTE,
                    "",
                    note)
            )
        }
    }

    /**
     * Appends one group's rows and returns true only if inserted items had to be dropped. The
     * first row added gets `kindFirst` and the rest get `kindNext`. Saved items are all added
     * without a limit check, and only inserted items are checked against `maxArraySize`. Example:
     * 2 saved items and 9 inserted with a limit of 10 gives 2 saved rows plus 8 inserted rows. The
     * 9th inserted item meets `count` 10, so it is logged and the loop stops. No empty row is
     * added and the method returns true.
     */
    private fun addListItems(kindFirst: Int, kindNext: Int, items: Array<ValueWithKind>?, insertItems: Array<ValueWithKind>?, maxArraySize: Int, defaultItemType: String, logString: String): Boolean {
        var count = 0
        var exceeded = false
        // добавляем сохраненные элементы
        if (items != null) {
            items.onEachIndexed { _, it ->
                val kind = if (count == 0)
                    kindFirst
                else
                    kindNext

                contactFields.add(PersonalContactField(kind, it.kind, it.value))
                count++
            }
        }
        // добавляем вставляемые элементы
        if (insertItems != null) {
            // `count` is raised before the kind is chosen, so `count == 1` here marks the first
            // row of the group. That holds both when no saved items came before and when the list
            // was empty.
            for (item in insertItems) {
                // лимит элементов в списке
                if (count >= maxArraySize) {
                    Log.wP(TAG, logString)
                    exceeded = true
                    break
                }

                count++
                val kind = if (count == 1)
                    kindFirst
                else
                    kindNext

                contactFields.add(PersonalContactField(kind, item.kind, item.value))
            }
        }
        // добавляем пустой item, если не достингнут лимит
        if (count < maxArraySize) {
            // The trailing empty row lets the user start a new entry. It carries the group's
            // default type and a null value, and is added only while the group is below its limit.
            val kind = if (count == 0)
                kindFirst
            else
                kindNext
            contactFields.add(PersonalContactField(kind, defaultItemType, null))
        }
        return exceeded
    }

    /**
     * `rv` is kept for scrolling to a focused row and for finding the last row's holder when
     * birthday focus is moved.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        rv = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        rv = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonalContactsEditAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.fragment_contact_edit_text, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.updateBind(contactFields[position])
    }

    override fun getItemCount(): Int {
        return contactFields.size
    }

    /**
     * Returning the position gives every row its own view type, so the recycled pool only hands a
     * holder back for a row at the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Binds one `PersonalContactField` row. `item` points at the bound row object, and the
     * listeners below read it at event time rather than capturing it.
     */
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        private val groupImage: ImageView
        private val itemGroup: LinearLayout
        private val itemValue: AppCompatEditText
        val itemType: AppCompatSpinner
        val itemDelete: ImageView
        private val itemLabel: TextView
        var item: PersonalContactField? = null
        /**
         * True only for the header row. It hides the delete icon there, both at bind time and in
         * the text watcher.
         */
        var readonly: Boolean = false

        init {
            groupImage = view.findViewById(R.id.item_group_image)
            itemGroup = view.findViewById(R.id.item_group)
            itemValue = view.findViewById(R.id.item_value)
            itemType = view.findViewById(R.id.item_type)
            itemDelete = view.findViewById(R.id.item_delete)
            itemLabel = view.findViewById(R.id.item_label)

            // Delete tap on the bound row. Birthday is a single fixed row, so it is cleared in
            // place: the raw date, the value and the text are reset and Save is re-evaluated.
            // Every other kind is removed through `removeItem`.
            itemDelete?.setOnClickListener {
                val itm = item ?: return@setOnClickListener
                if (itm.itemKind == PersonalContactField.KIND_BIRTHDAY) {
                    itm.itemType = ""
                    itm.itemValue = null
                    itemDelete?.visibility = View.INVISIBLE
                    itemValue?.text = null
                    updateSaveButton()
                    return@setOnClickListener
                }
                removeItem(itm)
            }
        }

        /**
         * Pushes each text change into the bound row, then re-evaluates Save, the spinner and the
         * delete icon. It finishes by calling `update`, which may add or remove rows in the row's
         * group.
         */
        private val onValueChanged: TextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val itm = item ?: return
                itm.itemValue = s.toString()
                updateSaveButton()
                // The kind spinner is usable only once the row has content, matching the rule
                // applied in `updateBind`.
                itemType?.isEnabled = !itm.isEmpty
                // The delete icon shows only for non-readonly phone, SIP, email or birthday rows
                // with non-empty text. Name, company, URL and note rows never show it.
                itemDelete?.visibility = if (!readonly && s.length > 0 &&
                    (itm.isPhoneField || itm.isSipField || itm.isEmailField || itm.itemKind == PersonalContactField.KIND_BIRTHDAY)) View.VISIBLE else View.INVISIBLE
                // For rows outside the phone, SIP and email groups, `update` matches no branch and
                // changes nothing.
                update(itm)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        }

        private val onTypeChanged = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {

            }

            // `pos` indexes the same kind array the spinner adapter was built from. When the
            // selection already equals the stored type, the method returns without touching the
            // Save button.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                item?.let {
                   if (it.isPhoneField) {
                       if (item?.itemType == phoneTypes[pos].value)
                           return
                       item?.itemType = phoneTypes[pos].value
                   }
                    else if (it.isEmailField) {
                        if (item?.itemType ==  emailTypes[pos].value)
                            return
                        item?.itemType =  emailTypes[pos].value
                    }
                    else if (it.isSipField) {
                       if (item?.itemType ==  sipTypes[pos].value)
                           return
                       item?.itemType =  sipTypes[pos].value
                    }

                    updateSaveButton()
                }
            }
        }

        /**
         * Configures every widget from the row's kind on each bind. Listeners are detached while
         * values are set and reattached afterwards, so binding itself does not write back into the
         * row or reshape the list.
         */
        fun updateBind(field: PersonalContactField) {
            this.item = field

            // Only the header row is readonly. It shows the label and hides the editable group.
            readonly = field.itemKind == PersonalContactField.KIND_TYPE

            itemLabel.visibility = if (field.itemKind == PersonalContactField.KIND_TYPE)
                View.VISIBLE
            else
                View.GONE

            itemGroup.visibility = if (field.itemKind != PersonalContactField.KIND_TYPE)
                View.VISIBLE
            else
                View.GONE

            // The group icon is visible only on the first row of each section, so later rows in a
            // list or the name/company block appear indented under it.
            groupImage.visibility = when (field.itemKind) {
                PersonalContactField.KIND_PHONE_PRIMARY,
                PersonalContactField.KIND_SIP_PRIMARY,
                PersonalContactField.KIND_EMAIL_PRIMARY,
                PersonalContactField.KIND_FIRSTNAME,
                PersonalContactField.KIND_COMPANY, PersonalContactField.KIND_BIRTHDAY,
                PersonalContactField.KIND_URL, PersonalContactField.KIND_NOTE,
                PersonalContactField.KIND_TYPE -> View.VISIBLE
                else -> View.INVISIBLE
            }
            when (field.itemKind) {
                PersonalContactField.KIND_PHONE_PRIMARY, PersonalContactField.KIND_PHONE -> groupImage.setImageResource(R.drawable.contact_edit_phone)
                PersonalContactField.KIND_SIP_PRIMARY, PersonalContactField.KIND_SIP -> groupImage.setImageResource(R.drawable.contact_edit_sip)
                PersonalContactField.KIND_EMAIL_PRIMARY, PersonalContactField.KIND_EMAIL -> groupImage.setImageResource(R.drawable.contact_edit_mail)
                PersonalContactField.KIND_FIRSTNAME -> groupImage.setImageResource(R.drawable.contact_edit_name)
                PersonalContactField.KIND_COMPANY -> groupImage.setImageResource(R.drawable.contact_edit_company)
                PersonalContactField.KIND_BIRTHDAY -> groupImage.setImageResource(R.drawable.contact_edit_birthday)
                PersonalContactField.KIND_URL -> groupImage.setImageResource(R.drawable.contact_edit_web)
                PersonalContactField.KIND_NOTE -> groupImage.setImageResource(R.drawable.contact_edit_note)
                PersonalContactField.KIND_TYPE -> groupImage.setImageResource(R.drawable.contacts_icon_mango_office)
            }

            // Delete is never shown on fixed rows or on the header. For other rows it depends only
            // on whether a value exists at bind time.
            itemDelete?.visibility = if (field.itemKind == PersonalContactField.KIND_FIRSTNAME ||
                field.itemKind == PersonalContactField.KIND_LASTNAME || field.itemKind == PersonalContactField.KIND_COMPANY ||
                field.itemKind == PersonalContactField.KIND_DEPARTMENT ||
                field.itemKind == PersonalContactField.KIND_POSITION || field.itemKind == PersonalContactField.KIND_URL ||
                field.itemKind == PersonalContactField.KIND_NOTE || readonly) View.INVISIBLE else (if (field.itemValue != null) View.VISIBLE else View.INVISIBLE)

            // Only phone and email rows show a kind spinner. SIP rows have no spinner, and no
            // adapter is set up for them below.
            itemType.visibility = if (field.itemKind == PersonalContactField.KIND_PHONE_PRIMARY || field.itemKind == PersonalContactField.KIND_PHONE ||
                            field.itemKind == PersonalContactField.KIND_EMAIL_PRIMARY || field.itemKind == PersonalContactField.KIND_EMAIL)
                View.VISIBLE  else View.GONE

            // заблокирован, если строка пустая
            itemType.isEnabled = !field.isEmpty

            when (field.itemKind) {
                PersonalContactField.KIND_FIRSTNAME -> itemValue?.setHint(R.string.profile_first_name)
                PersonalContactField.KIND_LASTNAME -> itemValue?.setHint(R.string.profile_last_name)
                PersonalContactField.KIND_COMPANY -> itemValue?.setHint(R.string.personal_company)
                PersonalContactField.KIND_DEPARTMENT -> itemValue?.setHint(R.string.personal_department)
                PersonalContactField.KIND_POSITION -> itemValue?.setHint(R.string.personal_position)
                PersonalContactField.KIND_PHONE_PRIMARY, PersonalContactField.KIND_PHONE -> itemValue?.setHint(R.string.personal_phone)
                PersonalContactField.KIND_SIP_PRIMARY, PersonalContactField.KIND_SIP -> itemValue?.setHint(R.string.personal_sip)
                PersonalContactField.KIND_EMAIL_PRIMARY, PersonalContactField.KIND_EMAIL -> itemValue?.setHint(R.string.personal_email)
                PersonalContactField.KIND_BIRTHDAY -> itemValue?.setHint(R.string.personal_birthday)
                PersonalContactField.KIND_URL -> itemValue?.setHint(R.string.personal_url)
                PersonalContactField.KIND_NOTE -> itemValue?.setHint(R.string.personal_note)
                else -> itemValue?.setHint(R.string.action_edit)
            }
            // Cleared first so that setting a new adapter and selection does not report a type
            // change through `onTypeChanged`.
            this.itemType.onItemSelectedListener = null
            if (field.itemKind == PersonalContactField.KIND_PHONE_PRIMARY || field.itemKind == PersonalContactField.KIND_PHONE) {
                val adapter = ArrayAdapter<String>(view.context, android.R.layout.simple_spinner_item,
                    phoneTypes.map { it.kindLabel })
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                this.itemType.adapter = adapter
                // The stored type string is turned into the enum via `byOrdinal`, and that enum's
                // index in `phoneTypes` becomes the spinner selection.
                val phoneType = PhoneKind.byOrdinal(field.itemType)
                this.itemType.setSelection(phoneTypes.indexOf(phoneType))
            }
            else if (field.itemKind == PersonalContactField.KIND_EMAIL_PRIMARY || field.itemKind == PersonalContactField.KIND_EMAIL) {
                val adapter = ArrayAdapter<String>(view.context, android.R.layout.simple_spinner_item,
                    emailTypes.map { it.kindLabel })
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                this.itemType.adapter = adapter
                val emailType = EmailKind.byOrdinal(field.itemType)
                this.itemType.setSelection(emailTypes.indexOf(emailType))
            }

            // Reattached only after the selection is set, so later user choices are reported but
            // the programmatic selection is not.
            this.itemType.onItemSelectedListener = onTypeChanged

            // The watcher is removed before `setText`, so filling in the stored value does not
            // trigger `afterTextChanged`, write back or call `update` during binding.
            itemValue?.removeTextChangedListener(onValueChanged)
            itemValue?.setText(field.itemValue)
            itemLabel.text = field.itemValue

            itemValue?.inputType = when (field.itemKind) {
                // Birthday and header rows get no keyboard. Birthday is edited only through the
                // date picker started on focus.
                PersonalContactField.KIND_BIRTHDAY, PersonalContactField.KIND_TYPE -> InputType.TYPE_NULL
                PersonalContactField.KIND_PHONE_PRIMARY, PersonalContactField.KIND_PHONE -> InputType.TYPE_CLASS_PHONE
                PersonalContactField.KIND_SIP_PRIMARY, PersonalContactField.KIND_SIP,
                PersonalContactField.KIND_EMAIL_PRIMARY, PersonalContactField.KIND_EMAIL ->
                                                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                PersonalContactField.KIND_URL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                else -> InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
            }

            if (field.itemKind == PersonalContactField.KIND_NOTE) {
                itemValue?.maxLines = Integer.MAX_VALUE
                // Notes can grow to any number of lines. The multi-line flag is added on top of
                // the default text input type chosen above.
                itemValue?.inputType = itemValue?.inputType!! or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            }

            // Length caps per kind: 255 characters for SIP, 40 for URL, 1000 for notes and 50 for
            // everything else. Birthday gets no filters set.
            val filters: Array<InputFilter>? = when (field.itemKind) {
                PersonalContactField.KIND_SIP_PRIMARY, PersonalContactField.KIND_SIP ->
                    arrayOf(InputFilter.LengthFilter(255))
                PersonalContactField.KIND_URL-> arrayOf(InputFilter.LengthFilter(40))
                PersonalContactField.KIND_NOTE -> arrayOf(InputFilter.LengthFilter(1000))
                PersonalContactField.KIND_BIRTHDAY -> null
                else -> arrayOf(InputFilter.LengthFilter(50))
            }

            if (filters != null) {
                try {
                    // A failure to set filters is only logged, and binding continues without them.
                    itemValue.filters = filters
                }
                catch (e: Exception)
                {
                    Log.e(TAG, "itemKind[${field.itemKind}] exception ${e.message}")
                }
            }

            // Added last, so only user edits made after this bind reach the row.
            itemValue?.addTextChangedListener(onValueChanged)

            // выставляем фокус в поле [EditView]
            itemValue?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // The row's position is looked up when the 100 ms delay ends, because rows may
                    // have been inserted or removed since the bind.
                    listener.setAppBarCollapsed()
                    itemValue?.postDelayed({
                            rv?.scrollToPosition(contactFields.indexOf(field))
                    }, 100)
                }
                // по дате запускаем календарь
                if (hasFocus && field.itemKind == PersonalContactField.KIND_BIRTHDAY) {
                    // Birthday focus opens the date picker instead of a keyboard.
                    listener.onPickDate(field, v)
                    // сразу убираем фокус и ставим на последний элемент
                    v.post {
                        itemValue?.clearFocus()
                        val ph = rv?.findViewHolderForAdapterPosition(contactFields.size - 1)
                        if (ph is ViewHolder)
                            ph.itemValue?.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Keeps one group tidy after `item` changes. Every other empty row in the group is removed,
     * and if `item` has content and the group is below the limit, a fresh empty row is appended
     * after the group's last row. Failed checks are logged and break in debug, but only a missing
     * item stops the work.
     */
    private fun updateGroup(item: PersonalContactField,
                                              itemKind: Int,
                                              defaultItemType: String,
                                              groupFilter: (PersonalContactField) -> Boolean) {
        val index = contactFields.indexOf(item)
        if (index < 0) {
            Log.wtf("assert", "item is not found" + "\n" + getCurrentStackTrace())
            breakInDebug()
        }
        if (!groupFilter(item)) {
            Log.wtf("assert", "item.kind is not KIND_SIP*" + "\n" + getCurrentStackTrace())
            breakInDebug()
        }
        // Only a missing item aborts. A failed group check above is reported but processing
        // continues.
        if (index < 0) return

        val items = contactFields
            .withIndex().filter { groupFilter(it.value) }.map { it -> Pair(it.index, it.value) }
        if (items.isEmpty()) return

        // Exactly one empty row means the group is already in shape. Example: after typing into
        // the second of [filled, empty, empty-trailing] phones, only the trailing row is empty, so
        // nothing changes.
        if (items.filter { it.second.isEmpty }.count() == 1) return

        // удаляем пустые поля, кроме текущего
        val itemsCount = items.size
        // Removal runs from the last index to the first, so removing a row never shifts the stored
        // indices still to be processed. Example: clearing phone A in [A, C-empty] removes C, and
        // A becomes the group's single empty slot.
        items.reversed().onEachIndexed { _, pair ->
            if (items.size != itemsCount) throw ConcurrentModificationException()
            if (pair.first != index && pair.second.isEmpty) {
                listener.resetFocus()
                contactFields.removeAt(pair.first)
                notifyItemRemoved(pair.first)
            }
        }

        // A row that is now empty serves as the group's empty slot, so nothing is added.
        if (item.isEmpty) return

        // добавляем пустое поле, если есть место
        val itemsAfter = contactFields
            .withIndex().filter { groupFilter(it.value) }.map { it -> Pair(it.index, it.value) }
        // The group is recomputed after the removals above. Example: typing into the trailing
        // empty phone row of 2 rows gives 2 non-empty rows, and 2 < limit, so an empty KIND_PHONE
        // row is inserted right after it.
        if (itemsAfter.isNotEmpty() && itemsAfter.size < item.maxArraySize && !itemsAfter.last().second.isEmpty) {
            contactFields.add(itemsAfter.last().first + 1, PersonalContactField(itemKind, defaultItemType, null))
            notifyItemInserted(itemsAfter.last().first + 1)
        }
    }

    /**
     * Re-labels a group after removals or insertions. Its first row in list order gets `kindFirst`
     * and the others get `kindNext`. Only rows whose kind actually changes are notified.
     */
    private fun updateItemKind(kindFirst: Int, kindNext: Int, groupFilter: (PersonalContactField) -> Boolean) {
        contactFields.withIndex().filter { groupFilter(it.value) }.map { it -> Pair(it.index, it.value) }.forEachIndexed { position, pair ->
            // первый addItem всегда kindFirst
            if (position == 0) {
                if (pair.second.itemKind != kindFirst) {
                    pair.second.itemKind = kindFirst
                    notifyItemChanged(pair.first)
                }
            }
            else if (pair.second.itemKind != kindNext) {
                pair.second.itemKind = kindNext
                notifyItemChanged(pair.first)
            }
        }
    }

    /**
     * Entry point after a row's content changes. For a phone, SIP or email row, the group is
     * reshaped first and then its first-row kind is restored. Other rows are left alone.
     */
    fun update(item: PersonalContactField) {
        if (item.isPhoneField) {
            updateGroup(item, PersonalContactField.KIND_PHONE,  PhoneKind.MOBILE.value, { it -> it.isPhoneField })
            updateItemKind(PersonalContactField.KIND_PHONE_PRIMARY, PersonalContactField.KIND_PHONE, { it -> it.isPhoneField })
        }
        if (item.isSipField) {
            updateGroup(item, PersonalContactField.KIND_SIP,"", { it -> it.isSipField })
            updateItemKind(PersonalContactField.KIND_SIP_PRIMARY, PersonalContactField.KIND_SIP, { it -> it.isSipField })
        }

        if (item.isEmailField) {
            updateGroup(item, PersonalContactField.KIND_EMAIL, EmailKind.HOME.value, { it -> it.isEmailField })
            updateItemKind(PersonalContactField.KIND_EMAIL_PRIMARY, PersonalContactField.KIND_EMAIL, { it -> it.isEmailField })
        }
    }

    /**
     * Save is enabled only when a first-name row exists and its value is neither null nor blank.
     */
    fun updateSaveButton() {
        val first = contactFields.firstOrNull { it -> it.itemKind == PersonalContactField.KIND_FIRSTNAME }
        // кнопка [Save] доступна, только если firstName заполнено
        listener.setSaveEnabled(!first?.itemValue.isNullOrBlank())
    }

    /**
     * Deletes a row from a phone, SIP or email group. If a group's first row is deleted, the next
     * row of the same group inherits the primary kind. Afterwards `update` runs on the group's
     * first remaining row, so an empty slot reappears once the group is below its limit.
     */
    private fun removeItem(item: PersonalContactField) {
        val index = contactFields.indexOf(item)
        if (index > -1) {
            val sizeOf = contactFields.size
            // если есть следующий элемент
            if (index < sizeOf - 1 && (item.itemKind == PersonalContactField.KIND_PHONE_PRIMARY ||
                        item.itemKind == PersonalContactField.KIND_SIP_PRIMARY || item.itemKind == PersonalContactField.KIND_EMAIL_PRIMARY)) {
                // The row after a primary row is expected to be the same group's regular kind. A
                // mismatch is logged and breaks in debug, but the removal still goes ahead.
                val next = contactFields[index + 1]
                if (item.itemKind == PersonalContactField.KIND_PHONE_PRIMARY && next.itemKind != PersonalContactField.KIND_PHONE) {
                    Log.wtf("assert", "invalid next item (phone)" + "\n" + getCurrentStackTrace())
                    breakInDebug()
                }
                if (item.itemKind == PersonalContactField.KIND_SIP_PRIMARY && next.itemKind != PersonalContactField.KIND_SIP) {
                    Log.wtf("assert", "invalid next item (sip)" + "\n" + getCurrentStackTrace())
                    breakInDebug()
                }
                if (item.itemKind == PersonalContactField.KIND_EMAIL_PRIMARY && next.itemKind != PersonalContactField.KIND_EMAIL) {
                    Log.wtf("assert", "invalid next item (email)" + "\n" + getCurrentStackTrace())
                    breakInDebug()
                }
                // переносим KIND _PHONE, _SIP, _EMAIL в следующий элемент
                // если удаляем главный элемент
                if ((item.isPhoneField && next.isPhoneField) || (item.isSipField && next.isSipField) ||
                    (item.isEmailField && next.isEmailField)) {
                    // The primary kind moves to the next row only when that row belongs to the
                    // same group, so the group keeps its icon-bearing first row.
                    next.itemKind = item.itemKind
                    notifyItemChanged(index + 1)
                }
            }
            // Focus is reset before the row disappears, so no removed edit field keeps focus.
            listener.resetFocus()
            contactFields.removeAt(index)
            notifyItemRemoved(index)
        } else {
            Log.wtf("assert", "$item is not found" + "\n" + getCurrentStackTrace())
            breakInDebug()
        }

        // обновляем itemKind
        val firstItem = contactFields.firstOrNull {
            when {
                item.isPhoneField -> it.isPhoneField
                item.isEmailField -> it.isEmailField
                item.isSipField -> it.isSipField
                else -> false
            }
        }
        // No follow-up runs when the group has no rows left, or when the removed row was not in a
        // group.
        firstItem?.let {
            update(it)
        }
        // Save is re-evaluated after every removal, whatever the row's kind.
        updateSaveButton()
    }

    companion object {
        private const val TAG = "PersonalContactsEditAdapter"
    }
}
