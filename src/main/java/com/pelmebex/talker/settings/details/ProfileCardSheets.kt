/*
 * Builds and refreshes the card sheets of profile screens for roster contacts, the own account,
 * conference rooms, address-book contacts and bare phone lists, and adds Activity helpers for
 * email, the dialer and SMS chats. Each update function asks the adapter for a sheet by numeric id
 * and fills it inside updateItems. The lambda overwrites existing rows by position, appends
 * missing ones and then trims the surplus, and addIfNewOrRemoveIfEmpty decides whether the sheet
 * stays. Because rows are reused by index, calling an update again with fresh data rewrites the
 * same sheets instead of rebuilding them. The receiver-first functions at the end forward to the
 * extension functions under separate JVM names.
 */
package com.pelmebex.talker.settings.details

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.master.calls.RecentCallMenu
import com.pelmebex.talker.main.master.calls.adapters.ContactCallsAdapter
import ellevio.api.myAccount
import ellevio.api.mySipAccount
import ellevio.config.BuildType
import ellevio.mango.AddressBook.AB
import ellevio.mango.AddressBook.ABPhoneType
import ellevio.mango.AddressBook.ABSourceType
import ellevio.messenger.AvatarType
import ellevio.messenger.BaseContact
import ellevio.messenger.Chat
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatType
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.FullName
import ellevio.messenger.MsgKind
import ellevio.messenger.OutgoingLines
import ellevio.messenger.PhoneKind
import ellevio.messenger.Profile
import ellevio.messenger.RosterContact
import ellevio.messenger.RosterStorage
import ellevio.messenger.Status
import ellevio.messenger.StatusType
import ellevio.messenger.ValueWithKind
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.messenger.WebChatContact
import ellevio.messenger.asAvatarType
import ellevio.settings
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.MemberCardSheetItem
import ellevio.ui.adapters.addIfNewOrRemoveIfEmpty
import ellevio.ui.adapters.cardsheet
import ellevio.ui.adapters.nameValueItem
import ellevio.ui.adapters.setCardSheetAdapter
import ellevio.utils.async
import ellevio.utils.breakInDebug
import ellevio.utils.canCallGsm
import ellevio.utils.contains
import ellevio.utils.getAsFormattedPhone
import ellevio.utils.getAsNormalizedPhone
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.isPhoneForSmsOrFax
import ellevio.utils.uiThread

/**
 * Uses ACTION_SENDTO with a mailto: URI so that only email handlers answer, and also puts the
 * address in EXTRA_EMAIL. Any Throwable, such as ActivityNotFoundException when no mail app is
 * installed, is logged and swallowed, so the caller gets no signal of failure.
 */
fun Activity.sendEmail(email: String) {
    try {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        startActivity(intent)
    } catch (e: Throwable) {
        Log.eP(javaClass.simpleName, e)
    }
}
/**
 * Opens the dialer with the number filled in via ACTION_DIAL and does not place the call itself.
 * Exceptions are logged and swallowed.
 */
fun Activity.callPhoneByDevice(phone: String) {
    try {
        val normalized = phone.getAsNormalizedPhone()
        // A '+' is added only when the raw input lacks one and the normalized form has 11 digits
        // starting with 7. For example, a normalized result of 79001234567 is dialed as
        // +79001234567. Any other input goes to the dialer unchanged, formatting included.
        val intentPhone = if (!phone.startsWith("+") && normalized.length == 11 && normalized.startsWith("7")) "+$normalized" else phone
        startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", intentPhone, null)))
    } catch (e: Exception) {
        Log.eP(javaClass.simpleName, e)
    }
}
/**
 * Numbers that fail isPhoneForSmsOrFax return silently. getSmsFaxChat runs on the async worker, so
 * it may block, and its result is posted back to the UI thread.
 */
fun Activity.openChatForSms(phone: String, getSmsFaxChat: (String) -> String) {
    if (!phone.isPhoneForSmsOrFax())
        return
    async {
        val chat = getSmsFaxChat(phone)
        // This resolves to the (chatId, phone) overload, which checks the number again. The number
        // already passed above, so it goes straight to the chat.
        uiThread { openChatForSms(chat, phone) }
    }
}

/**
 * Precondition: phone must pass isPhoneForSmsOrFax. If it does not, the function logs a wtf with
 * the current stack trace, stops in debug builds and returns without opening anything. chatId may
 * be null and is passed through unchanged, together with an empty draft and the normalized number.
 */
fun Activity.openChatForSms(chatId: String?, phone: String) {
    if (!phone.isPhoneForSmsOrFax()) {
        val message = "недопустимый номер телефона для отправки смс"
        Log.wtf("assert", "$message\n${getCurrentStackTrace()}")
        breakInDebug()
        return
    }
    MainActivity.openChatWithDraft(this, chatId, MsgKind.SMS, "", phone.getAsNormalizedPhone())
}

/**
 * The Any receiver only supplies the log tag. The function returns the account of the first roster
 * contact, in items() order, whose vcard lists the normalized number among its SMS/fax phones. It
 * returns null for an invalid number, when nothing matches, or when a candidate has no vcard.
 */
fun Any.getChatIdByPhoneNumber(
    phone: String,
    rosterStorage: RosterStorage,
    vcardStorage: VcardStorage
): String? {
    val normPhone = phone.getAsNormalizedPhone()
    if (!normPhone.isPhoneForSmsOrFax()) {
        Log.iP(javaClass.simpleName, "invalid sms/fax number: $normPhone")
        return null
    }
    // skips service chats, the own account and contacts without flag bit 1
    val entry = rosterStorage.items().firstNotNullOfOrNull { entry ->
        val (jid, contact) = entry
        // The flag test requires every bit of FLAG_CANCHAT to be set, not just any one of them.
        if (jid != "mango@telecom.service" &&
            jid != "mango@telecom.favorite.service" &&
            jid != myAccount &&
            (contact.flags and RosterContact.FLAG_CANCHAT) == RosterContact.FLAG_CANCHAT
        ) {
            // Vcard phones are compared by exact equality with the normalized number. `?.let {
            // entry }` turns a hit into the roster entry, which ends firstNotNullOfOrNull at the
            // first match.
            vcardStorage.vcardOrNull(jid)?.phonesForSmsOrFax()
                ?.firstOrNull { it == normPhone }
                ?.let { entry }
        } else null
    }
    // The result is the contact's account field, not the roster key jid.
    return entry?.value?.account
}

/**
 * Fills sheets 1 to 4 for a BaseContact. One pass over phones first builds three menu lists,
 * deduplicated by raw value. The call list gets every non-blank phone, while the SMS and GSM lists
 * keep only phones whose built menu offers SEND_SMS or GSM_CALL. Sheet 1 is name plus buttons, 2
 * lists the numbers, 3 is "about" and 4 is the web-chat mute toggle.
 */
fun BaseContact.updateProfileSheets(adapter: CardSheetAdapter, chat: Chat?, profile: Profile) {
    val res = App.instance.resources
    val textMLR = res.getDimensionPixelOffset(R.dimen.text_margin)
    // chatAccess is passed to every buildMenu call and to the buttons row, so it shapes which
    // actions appear.
    val access = profile.permissions.chatAccess

    val menuItemsCall = mutableListOf<NumberViewModel>()
    val menuItemsSms = mutableListOf<NumberViewModel>()
    val menuItemsGsm = mutableListOf<NumberViewModel>()

    // i is the index in phones, so skipped duplicates leave gaps in the model indices. The label
    // falls back to the raw kind string when kindLabel is null.
    phones?.forEachIndexed { i, kind ->
        val kindText = kind.kindAsPhone.kindLabel ?: kind.kind
        val item = NumberViewModel(i, kind.value, kind.value.getAsFormattedPhone(),
            kindText, RecentCallMenu.MenuItemType.buildMenu(kind.value, access))

        if (kind.value.isNotBlank()) {
            // Duplicates are found by raw value. A number stored as both "work" and "mobile" shows
            // once, with the first label.
            if (!menuItemsCall.contains { it.number == kind.value })
                menuItemsCall.add(item)
            if (!menuItemsSms.contains { it.number == kind.value } && item.menu.contains(RecentCallMenu.MenuItemType.SEND_SMS))
                menuItemsSms.add(item)
            if (!menuItemsGsm.contains { it.number == kind.value } && item.menu.contains(RecentCallMenu.MenuItemType.GSM_CALL))
                menuItemsGsm.add(item)
        }
    }

    // SIP ids go only into the call list, after all phones, with a copy-only menu. An id equal to
    // a phone value is skipped, and i restarts at 0 here.
    sipIds?.forEachIndexed { i, kind ->
        if (kind.value.isNotBlank() && !menuItemsCall.contains { it.number == kind.value }) {
            val kindText = kind.kindAsSip.kindLabel ?: kind.kind
            menuItemsCall.add(NumberViewModel(i, kind.value, kind.value, kindText, RecentCallMenu.MenuItemType.MENU_COPY))
        }
    }

    // The id identifies the sheet. removeSheet elsewhere uses the same numbers.
    adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, dividerPadding = 0, id = 1).updateItems { sheet ->
        val avatarType = chat?.type?.asAvatarType ?: AvatarType.CONTACT
        // Row 0 is always the name row and row 1 the buttons row, each updated in place when it
        // already exists.
        if (sheet.items.size > 0) sheet.updateItem(0, NameCardSheetItem(sheet, account, avatarType, name, "", avatarUri))
        else sheet.addItem(NameCardSheetItem(sheet, account, avatarType, name, "", avatarUri))

        if (1 < sheet.items.size)
            // This row gets no account and a false canChat flag. Emails are reduced to their plain
            // values.
            sheet.updateItem(1, ButtonsCardSheetItem(sheet, null, false, access, false, menuItemsCall, menuItemsSms, menuItemsGsm, emails?.map { it.value } ?: emptyList()))
        else
            sheet.addItem(ButtonsCardSheetItem(sheet, null, false, access, false, menuItemsCall, menuItemsSms, menuItemsGsm, emails?.map { it.value } ?: emptyList()))

        // Drops any rows beyond the two fixed ones.
        sheet.trimItems(2)
    })

    // One row per entry of menuItemsCall, numbered from 1. When there are no numbers, trimItems(0)
    // leaves the sheet with no rows.
    adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, dividerPadding = textMLR, id = 2).updateItems { sheet ->
        menuItemsCall.forEachIndexed { i, item ->
            if (i < sheet.items.size) sheet.updateItem(i, PhoneNumberCardSheetItem(sheet, i + 1, item))
            else sheet.addItem(PhoneNumberCardSheetItem(sheet, i + 1, item))
        }
        sheet.trimItems(menuItemsCall.size)
    })

    // i serves as both the next row index and the row count. Rows come in a fixed order: emails,
    // company, position, department, web-chat widget and source, URL, birthday, note. When a field
    // disappears, later rows shift up, and trimItems(i) removes whatever is left at the end.
    adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(res.getString(R.string.personal_about), false, dividerPadding = textMLR, id = 3).updateItems { sheet ->
        var i = 0
        emails?.let {
            for (kind in it) {
                if (kind.value.isNotBlank()) {
                    val kindText = kind.kindAsEmail.kindLabel ?: res.getString(R.string.profile_group_email)
                    if (i < sheet.items.size)
                        // Arguments are evaluated left to right, so updateItem gets the old i
                        // while the item gets i+1 as its position. For the first email that is
                        // updateItem(0, EmailCardSheetItem(sheet, 1, ...)).
                        sheet.updateItem(i, EmailCardSheetItem(sheet, ++i, kind.value, kindText))
                    else
                        sheet.addItem(EmailCardSheetItem(sheet, ++i, kind.value, kindText))
                }
            }
        }
        if (company.name.isNotEmpty()) {
            if (i < sheet.items.size)
                sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.personal_company), company.name))
            else
                sheet.addItem(sheet.nameValueItem(res.getString(R.string.personal_company), company.name))
            ++i
        }
        if (company.position.isNotEmpty()) {
            if (i < sheet.items.size)
                sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.personal_position), company.position))
            else
                sheet.addItem(sheet.nameValueItem(res.getString(R.string.personal_position), company.position))
            ++i
        }
        if (company.department.isNotEmpty()) {
            if (i < sheet.items.size)
                sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.personal_department), company.department))
            else
                sheet.addItem(sheet.nameValueItem(res.getString(R.string.personal_department), company.department))
            ++i
        }
        // These rows appear only for web-chat contacts. A null or empty widget name and an empty
        // source text are skipped.
        if (this@updateProfileSheets is WebChatContact) {
            widgetName.takeIf { !it.isNullOrEmpty() }?.let {
                if (i < sheet.items.size)
                    sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.webchat_widget_name), it))
                else
                    sheet.addItem(sheet.nameValueItem(res.getString(R.string.webchat_widget_name), it))
                ++i
            }
            getSourceText().takeIf { it.isNotEmpty() }?.let {
                if (i < sheet.items.size)
                    sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.webchat_source), it))
                else
                    sheet.addItem(sheet.nameValueItem(res.getString(R.string.webchat_source), it))
                ++i
            }

        }
        if (url.isNotEmpty()) {
            if (i < sheet.items.size)
                // Uses the same in-argument ++i pattern as the emails, so position and index stay
                // one apart.
                sheet.updateItem(i, UrlCardSheetItem(sheet, ++i, url, res.getString(R.string.personal_url)))
            else
                sheet.addItem(UrlCardSheetItem(sheet, ++i, url, res.getString(R.string.personal_url)))
        }
        birthday?.let {
            if (i < sheet.items.size)
                sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.personal_birthday), Clock.formatLongDate(it)))
            else
                sheet.addItem(sheet.nameValueItem(res.getString(R.string.personal_birthday), Clock.formatLongDate(it)))
            ++i
        }
        if (note.isNotEmpty()) {
            if (i < sheet.items.size)
                sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.personal_note), note))
            else
                sheet.addItem(sheet.nameValueItem(res.getString(R.string.personal_note), note))
            ++i
        }
        sheet.trimItems(i)
    })
    // Sheet 4 holds the mute toggle only for a web chat whose presence is ACTIVE. In every other
    // case i stays 0 and trimItems(0) empties the sheet.
    adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, id = 4).updateItems { sheet ->
        var i = 0
        if (chat != null && chat.type == ChatType.WEB_CHAT && chat.presence == ChatPresence.ACTIVE) {
            if (sheet.items.size > 0)
                sheet.updateItem(0, ChatMuteCardSheetItem(sheet, -1, chat))
            else
                sheet.addItem(ChatMuteCardSheetItem(sheet, -1, chat))
            ++i
        }
        sheet.trimItems(i)
    })
}

/**
 * Handles roster profiles by branching on account. The service account gets a name row with the
 * service label and, when a chat exists, a mute sheet 5. The favorites account gets only the name
 * row. Every other account gets buttons, numbers (2), the outgoing line (3), about (4) and
 * media/mute (5). The two service branches do not touch sheets 2 to 4.
 */
fun Vcard.updateRosterProfileSheets(adapter: CardSheetAdapter, account: String, avatarType: AvatarType, canChat: Boolean, chat: Chat?, outgoingLines: OutgoingLines, profile: Profile) {
    val res = App.instance.resources
    val textMLR = res.getDimensionPixelOffset(R.dimen.text_margin)
    val access = profile.permissions.chatAccess

    adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, dividerPadding = 0, id = 1).updateItems { sheet ->
        var i = 0
        // The subtitle is the service-chat label for the service account. Otherwise, when the dev
        // feature showIds is on, it is "ID: " plus abonentId, with 0 when that is missing. In all
        // other cases it is empty.
        val subName = if (account == "mango@telecom.service") res.getString(R.string.service_chat) else if (BuildType.devFeatures.contacts.showIds) "ID: ${mangoInfo?.general?.abonentId ?: 0L}" else ""
        if (sheet.items.size > 0) sheet.updateItem(i, NameCardSheetItem(sheet, account, avatarType, displayName, subName, avatarUri))
        else sheet.addItem(NameCardSheetItem(sheet, account, avatarType, displayName, subName, avatarUri))
        i++

        when (account) {
            "mango@telecom.service" -> {}
            "mango@telecom.favorite.service" -> {}
            else -> {
                // Holds either nothing or the single extension; an empty extension is filtered
                // out.
                val number = mangoInfo?.telephony?.extension ?: ""
                val menuInternal = listOf(number).filter { it.isNotEmpty() }.map {
                    NumberViewModel(0, it, it, "", RecentCallMenu.MenuItemType.MENU_COPY)
                }
                // The SMS and GSM lists come from the vcard's own phone helpers and carry empty
                // labels. Each index is the position in its own list.
                val menuSms = phonesForSmsOrFax().mapIndexed { i, it -> NumberViewModel(i, it, it.getAsFormattedPhone(), "", RecentCallMenu.MenuItemType.buildMenu(it, access)) }
                val menuCall = phonesForGsmCall().mapIndexed { i, it -> NumberViewModel(i, it, it.getAsFormattedPhone(), "", RecentCallMenu.MenuItemType.buildMenu(it, access)) }
                val email = mangoInfo?.general?.email ?: ""
                val menuEmail = listOf(email).filter { it.isNotEmpty() }
                // For ordinary accounts, row 1 is the buttons row and i ends at 2. For the service
                // accounts i stays at 1, so trimItems removes a buttons row left from an earlier
                // call.
                if (i < sheet.items.size) sheet.updateItem(i, ButtonsCardSheetItem(sheet, account, canChat, access, true, menuInternal, menuSms, menuCall, menuEmail))
                else sheet.addItem(ButtonsCardSheetItem(sheet, account, canChat, access, true, menuInternal, menuSms, menuCall, menuEmail))
                ++i
            }
        }
        sheet.trimItems(i)
    })
    when (account) {
        "mango@telecom.favorite.service" -> {
        }
        "mango@telecom.service" -> {
            if (chat != null) {
                adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, false, true, textMLR, id = 5).updateItems { sheet ->
                    if (sheet.items.size > 0)
                        sheet.updateItem(0, ChatMuteCardSheetItem(sheet, -1, chat))
                    else
                        sheet.addItem(ChatMuteCardSheetItem(sheet, -1, chat))
                    sheet.trimItems(1)
                })
            }
        }
        else -> {
            val info = mangoInfo
            // Without mangoInfo, sheets 2 to 6 are removed and the function returns early. Sheet 1
            // has already been refreshed above.
            if (info == null) {
                intArrayOf(2, 3, 4, 5, 6).forEach { adapter.removeSheet(it) }
                return
            }
            adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, dividerPadding = textMLR, id = 2).updateItems { sheet ->
                var i = 0
                val number = info.telephony?.extension ?: ""
                // The extension row comes first, with position 1. Here i is 0, so the size check
                // is the same as i < size.
                if (number.isNotBlank()) {
                    val typeText = res.getString(R.string.profile_internal_number)
                    val item = NumberViewModel(0, number, number, typeText, RecentCallMenu.MenuItemType.MENU_COPY)
                    if (sheet.items.size > 0)
                        sheet.updateItem(i, PhoneNumberCardSheetItem(sheet, ++i, item))
                    else
                        sheet.addItem(PhoneNumberCardSheetItem(sheet, ++i, item))
                }

                val menuNumbers = mutableListOf<NumberViewModel>()
                // Entries with an order sort ascending and entries with a null order go last. The
                // array sort is stable, so orders [2, null, 1] become [1, 2, null]. distinctBy
                // then keeps the first entry of each number after sorting.
                val numbers = info.telephony?.numbers
                    ?.sortedArrayWith { r1, r2 -> when {
                        r1.order == r2.order -> 0
                        r1.order == null -> 1
                        r2.order == null -> -1
                        else -> r1.order!!.compareTo(r2.order!!)
                    }}?.distinctBy { it.number }
                numbers?.forEachIndexed { index, number ->
                    if (!number.number.isNullOrBlank()) {
                        // id is the number with its first "sip:" removed. It serves as the dedup
                        // key and as the model's number, while value is the displayed text.
                        val id = number.number!!.replaceFirst("sip:", "")
                        var value = number.number!!
                        var typeText = PhoneKind.OTHER.kindLabel ?: ""
                        // For sip, the row shows the stripped id with the SIP label. For blank,
                        // tel or fmc, it shows the formatted phone. Any other protocol shows the
                        // raw number. All non-sip rows use the OTHER kind label.
                        if (number.protocol == "sip") {
                            value = id
                            typeText = res.getString(R.string.personal_sip)
                        } else if (number.protocol.isNullOrBlank() || number.protocol == "tel" || number.protocol == "fmc")
                            value = number.number!!.getAsFormattedPhone()
                        if (!menuNumbers.contains { it.number == id }) {
                            // The menu is built from the raw number, prefix included, while the
                            // model keeps the stripped id.
                            val item = NumberViewModel(index, id, value, typeText, RecentCallMenu.MenuItemType.buildMenu(number.number!!, access))
                            menuNumbers.add(item)
                        }
                    }
                }
                // Distinct SIP ids are appended with a copy-only menu unless the same id already
                // came from numbers. index is the position in the sipIds list.
                info.general.sipIds?.distinct()?.forEachIndexed { index, sip ->
                    val numSip = sip.replaceFirst("sip:", "")
                    if (numSip.isNotBlank() && !menuNumbers.contains { it.number == numSip }) {
                        val typeText = res.getString(R.string.personal_sip)
                        val item = NumberViewModel(index, numSip, numSip, typeText, RecentCallMenu.MenuItemType.MENU_COPY)
                        menuNumbers.add(item)
                    }
                }
                // Numbering continues after the extension row. With an extension and two numbers,
                // the positions are 1, 2 and 3, and trimItems(3) keeps exactly those rows.
                for (item in menuNumbers) {
                    if (i < sheet.items.size) sheet.updateItem(i, PhoneNumberCardSheetItem(sheet, ++i, item))
                    else sheet.addItem(PhoneNumberCardSheetItem(sheet, ++i, item))
                }
                sheet.trimItems(i)
            })

            adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(
                res.getString(R.string.telephony_outgoing_number),
                dividerPadding = textMLR, id = 3).updateItems { sheet ->
                val outgoingLineNumber = info.telephony?.outgoingline ?: ""
                // When the outgoing line number is not found in outgoingLines, a fallback line is
                // built from the number and its formatted form. The sheet therefore always has one
                // row, even when outgoingline is missing and the number is an empty string.
                val item = outgoingLines.find(outgoingLineNumber) ?: OutgoingLines.OutgoingLine(outgoingLineNumber,
                    outgoingLineNumber.getAsFormattedPhone(), null, "")
                // Shows the line's name as the value and its comment, or empty, as the label.
                val itemMenu = NumberViewModel(0, item.number, item.name, item.comment ?: "", RecentCallMenu.MenuItemType.MENU_COPY)

                if (sheet.items.size > 0) sheet.updateItem(0, PhoneNumberCardSheetItem(sheet, 1, itemMenu))
                else sheet.addItem(PhoneNumberCardSheetItem(sheet, 1, itemMenu))

                sheet.trimItems(1)
            })

            adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(res.getString(R.string.personal_about), dividerPadding = textMLR, id = 4).updateItems { sheet ->
                var i = 0
                val general = info.general
                val email = general.email
                // The email row, when present, is always row 0, so the fixed index 0 matches i
                // here.
                if (email != null && email.isNotBlank()) {
                    val typeText = res.getString(R.string.profile_group_email)
                    if (i < sheet.items.size) sheet.updateItem(0, EmailCardSheetItem(sheet, 1, email, typeText))
                    else sheet.addItem(EmailCardSheetItem(sheet, 1, email, typeText))
                    ++i
                }
                if (!general.position.isNullOrEmpty()) {
                    if (i < sheet.items.size) sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.profile_group_position), general.position))
                    else sheet.addItem(sheet.nameValueItem(res.getString(R.string.profile_group_position), general.position))
                    ++i
                }
                if (!general.department.isNullOrEmpty()) {
                    if (i < sheet.items.size) sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.profile_group_department), general.department))
                    else sheet.addItem(sheet.nameValueItem(res.getString(R.string.profile_group_department), general.department))
                    ++i
                }
                sheet.trimItems(i)
            })

            // Media and mute rows appear only with chat access and an existing chat. Otherwise
            // sheet 5 is removed.
            if (access && chat != null) {
                adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, false, true, textMLR, id = 5).updateItems { sheet ->
                    var i = 0
                    if (sheet.items.size > 0)
                        sheet.updateItem(0, ChatMediaCardSheetItem(sheet, chat))
                    else
                        sheet.addItem(ChatMediaCardSheetItem(sheet, chat))
                    ++i
                    if (1 < sheet.items.size)
                        sheet.updateItem(1, ChatMuteCardSheetItem(sheet, -1, chat))
                    else
                        sheet.addItem(ChatMuteCardSheetItem(sheet, -1, chat))
                    ++i
                    sheet.trimItems(i)
                })
            } else {
                adapter.removeSheet(5)
            }
        }
    }
}

/**
 * Builds the own-account profile. Sheet 1 is the user header with abonentId, sheet 2 lists SIP
 * accounts and the extension, and sheet 3 shows the employee data.
 */
fun Vcard.updateMyProfileSheets(adapter: CardSheetAdapter) {
    val res = App.instance.resources
    val textMLR = res.getDimensionPixelOffset(R.dimen.text_margin)
    adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, dividerPadding = 0, id = 1).updateItems { sheet ->
        var i = 0
        // abonentId falls back to 0 when the info is missing.
        val abId = mangoInfo?.general?.abonentId ?: 0L
        if (sheet.items.size > 0) sheet.updateItem(i, UserNameCardSheetItem(sheet, myAccount, AvatarType.CONTACT, abId, displayName, avatarUri))
        else sheet.addItem(UserNameCardSheetItem(sheet, myAccount, AvatarType.CONTACT, abId, displayName, avatarUri))
        ++i
        sheet.trimItems(i)
    })
    // Without mangoInfo, only sheet 1 stays. Sheets 2 and 3 are removed and the function returns.
    val info = mangoInfo ?: let {
        adapter.removeSheet(2)
        adapter.removeSheet(3)
        return
    }
    adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, dividerPadding = textMLR, id = 2).updateItems { sheet ->
        var i = 0
        // The first "sip:" prefix is stripped from each id. The two passes below put the own SIP
        // account at the top whatever its place in the list. Each copy of it yields a row.
        val ids = info.general.sipIds?.map { it.replaceFirst("sip:", "") }

        ids?.forEach {
            if (it == mySipAccount) {
                if (i < sheet.items.size) sheet.updateItem(i, SipCardSheetItem(sheet, ++i, it, R.string.settings_account_your))
                else sheet.addItem(SipCardSheetItem(sheet, ++i, it, R.string.settings_account_your))
            }
        }
        ids?.forEach {
            if (it != mySipAccount) {
                if (i < sheet.items.size) sheet.updateItem(i, SipCardSheetItem(sheet, ++i, it, R.string.settings_sip))
                else sheet.addItem(SipCardSheetItem(sheet, ++i, it, R.string.settings_sip))
            }
        }

        val extension = info.telephony?.extension ?: ""
        // The extension is appended last. ++i runs before the write, so the row goes to index i-1.
        // After two SIP rows the extension gets position 3 at index 2, and i ends at 3.
        if (extension.isNotBlank()) {
            val typeText = App.instance.getString(R.string.profile_internal_number)
            val item = NumberViewModel(0, extension, extension, typeText, RecentCallMenu.MenuItemType.MENU_EMPTY)
            val model = PhoneNumberCardSheetItem(sheet, ++i, item)
            model.noMenu = false
            if (i-1 < sheet.items.size)
                sheet.updateItem(i-1, model)
            else
                sheet.addItem(model)
        }
        sheet.trimItems(i)
    })
    adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(res.getString(R.string.profile_employee), dividerPadding = textMLR, id = 3).updateItems { sheet ->
        var i = 0
        // Rows come in the order position, department, email. The email position is given
        // explicitly as i+1.
        if (!info.general.position.isNullOrEmpty()) {
            if (i < sheet.items.size)
                sheet.updateItem(0, sheet.nameValueItem(res.getString(R.string.profile_group_position), info.general.position))
            else
                sheet.addItem(sheet.nameValueItem(res.getString(R.string.profile_group_position), info.general.position))
            ++i
        }
        if (!info.general.department.isNullOrEmpty()) {
            if (i < sheet.items.size)
                sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.profile_group_department), info.general.department))
            else
                sheet.addItem(sheet.nameValueItem(res.getString(R.string.profile_group_department), info.general.department))
            ++i
        }
        if (info.general.email?.isNotBlank() == true) {
            val typeText = res.getString(R.string.profile_group_email)
            if (i < sheet.items.size)
                sheet.updateItem(i, EmailCardSheetItem(sheet, i+1, info.general.email!!, typeText))
            else
                sheet.addItem(EmailCardSheetItem(sheet, i+1, info.general.email!!, typeText))
            ++i
        }
        sheet.trimItems(i)
    })
}

/**
 * Fills conference-room sheets. Sheet 1 is the room header, 2 the room number with a call icon, 3
 * creator plus join and PIN policies, 4 the members. Sheet 4 is removed when there are no members.
 */
fun ConferenceRoom.updateProfileSheets(adapter: CardSheetAdapter, vcards: VcardStorage) {

    val res = App.instance.resources
    val textMLR = res.getDimensionPixelOffset(R.dimen.text_margin)
    adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, dividerPadding = 0, id = 1).updateItems { sheet ->
        var i = 0
        // The room shows as OCCUPIED when the members list is non-null and non-empty, and as
        // ONLINE otherwise.
        val status = if (members != null && members!!.isNotEmpty()) Status(StatusType.OCCUPIED) else Status(StatusType.ONLINE)
        if (sheet.items.size > 0)
            // roomSize serves as both the plural quantity and the format argument. The locked flag
            // is true for every auth strategy other than NONE.
            sheet.updateItem(i, RoomNameCardSheetItem(sheet, account, name, res.getQuantityString(R.plurals.confroom_size, roomSize, roomSize), authStrategy != ConferenceRoom.AuthStrategy.NONE, status))
        else
            sheet.addItem(RoomNameCardSheetItem(sheet, account, name, res.getQuantityString(R.plurals.confroom_size, roomSize, roomSize), authStrategy != ConferenceRoom.AuthStrategy.NONE, status))
        ++i
        sheet.trimItems(i)
    })
    adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, dividerPadding = textMLR, id = 2).updateItems { sheet ->
        var i = 0
        val item = NumberViewModel(0, number, number, res.getString(R.string.confroom_number), RecentCallMenu.MenuItemType.MENU_COPY)
        val model = PhoneNumberCardSheetItem(sheet, ++i, item)
        model.iconRight = R.drawable.contacts_profile_icon_call
        model.iconRightAction = 2
        if (sheet.items.size > 0)
            sheet.updateItem(0, model)
        else
            sheet.addItem(model)
        sheet.trimItems(i)
    })
    adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(res.getString(R.string.confroom_about), dividerPadding = textMLR, id = 3).updateItems { sheet ->
        var i = 0
        // The creator row appears only when creatorAccount is set and its vcard is present.
        // Otherwise the join row moves up to index 0.
        creatorAccount?.let {
            vcards.vcardOrNull(it)?.let {
                if (sheet.items.size > 0)
                    sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.confroom_creator), it.displayName.toString()))
                else
                    sheet.addItem(sheet.nameValueItem(res.getString(R.string.confroom_creator), it.displayName.toString()))
                ++i
            }
        }
        // The join and PIN rows are always added, so sheet 3 ends with two or three rows.
        if (i < sheet.items.size)
            sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.confroom_can_join), res.getString(usageStrategy.resourceId())))
        else
            sheet.addItem(sheet.nameValueItem(res.getString(R.string.confroom_can_join), res.getString(usageStrategy.resourceId())))
        ++i
        if (i < sheet.items.size)
            sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.confroom_pincode), res.getString(authStrategy.resourceId())))
        else
            sheet.addItem(sheet.nameValueItem(res.getString(R.string.confroom_pincode), res.getString(authStrategy.resourceId())))
        ++i
        sheet.trimItems(i)
    })
    members?.takeIf { it.isNotEmpty() }?.let { members ->
        val sortByName = settings.sortByFirstName
        // Each member gets a fresh Vcard copying the type and avatar. The own account's name is
        // replaced by the "you" string. The sort uses FullName.compareTo with sortByFirstName as
        // its second argument.
        val vcardList = members.map {
            val vcard = vcards.vcard(it)
            val memberName = if (it == myAccount) FullName(res.getString(R.string.chat_list_you)) else vcard.displayName
            it to Vcard(vcard.type, memberName, vcard.avatarUri, null)
        }
            .sortedWith { a, b ->
                a.second.displayName.compareTo(b.second.displayName, sortByName)
            }
        adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(res.getString(R.string.conferences_room_members), dividerPadding = textMLR, id = 4).updateItems { sheet ->
            var i = 0
            // The own entry goes first, followed by all other members in sorted order.
            vcardList.find { it.first == myAccount }?.let {
                if (sheet.items.size > 0)
                    sheet.updateItem(i, MemberCardSheetItem(it.first, it.second.displayName, it.second.avatarUri))
                else
                    sheet.addItem(MemberCardSheetItem(it.first, it.second.displayName, it.second.avatarUri))
                ++i
            }
            vcardList.forEach {
                if (it.first != myAccount) {
                    if (i < sheet.items.size)
                        sheet.updateItem(i, MemberCardSheetItem(it.first, it.second.displayName, it.second.avatarUri))
                    else
                        sheet.addItem(MemberCardSheetItem(it.first, it.second.displayName, it.second.avatarUri))
                    ++i
                }
            }
            sheet.trimItems(i)
        })
    } ?: run {
        adapter.removeSheet(4)
    }
}

/**
 * Builds the menus for an address-book contact by hand for each phone. Every non-blank phone is
 * listed, the default numbers feed the buttons row, and numbers with an extension stay out of the
 * SMS and GSM shortcuts.
 */
fun AB.Contact.updateProfileSheets(adapter: CardSheetAdapter, profile: Profile) {
    val res = App.instance.resources
    val textMLR = res.getDimensionPixelOffset(R.dimen.text_margin)
    val access = profile.permissions.chatAccess

    val menuCallDefaultNumber = mutableListOf<NumberViewModel>()
    val menuItemsCallNumbers = mutableListOf<NumberViewModel>()
    val menuItemsSms = mutableListOf<NumberViewModel>()
    val menuItemsGsm = mutableListOf<NumberViewModel>()

    phones.forEachIndexed { i, phone ->
        var typeText = phone.type.label
        if (phone.default)
            typeText += " (${res.getString(R.string.addressbook_edit_default)})"
        if (phone.comment.isNotBlank())
            typeText += "\n" + phone.comment
        // A phone with an extension is shown as its formatted number followed by " (ext. N)".
        val value = if (phone.ext.isNotBlank()) phone.phone.getAsFormattedPhone() + " (ext. ${phone.ext})" else phone.phone.getAsFormattedPhone()

        if (phone.phone.isNotBlank()) {
            val menu = mutableListOf<RecentCallMenu.MenuItemType>()
            // GSM call is offered only for landline, mobile and other types that pass canCallGsm.
            // CALLBACK and COPY are always added. SEND_SMS needs a valid SMS number, and
            // MAKE_PRIMARY appears only on non-default phones from a VPBX source.
            val canCall = when (phone.type) {
                ABPhoneType.LANDLINE,
                ABPhoneType.MOBILE,
                ABPhoneType.OTHER -> phone.phone.canCallGsm()
                else -> false
            }
            if (canCall)
                menu.add(RecentCallMenu.MenuItemType.GSM_CALL)
            menu.add(RecentCallMenu.MenuItemType.CALLBACK)
            if (phone.phone.isPhoneForSmsOrFax())
                menu.add(RecentCallMenu.MenuItemType.SEND_SMS)
            menu.add(RecentCallMenu.MenuItemType.COPY)
            if (!phone.default && sourceId.knownType == ABSourceType.VPBX)
                menu.add(RecentCallMenu.MenuItemType.MAKE_PRIMARY)
            val item = NumberViewModel(i, phone.phone, value, typeText, menu)
            menuItemsCallNumbers.add(item)
            if (phone.default)
                menuCallDefaultNumber.add(item)
            // Phones with an extension never enter the SMS or GSM lists, which are deduplicated by
            // raw phone.
            if (phone.ext.isBlank() && !menuItemsSms.contains { it.number == phone.phone } && menu.contains(RecentCallMenu.MenuItemType.SEND_SMS))
                menuItemsSms.add(item)
            if (phone.ext.isBlank() && !menuItemsGsm.contains { it.number == phone.phone } && menu.contains(RecentCallMenu.MenuItemType.GSM_CALL))
                menuItemsGsm.add(item)
        }
    }

    // When no phone is marked default, the buttons row falls back to all numbers.
    if (menuCallDefaultNumber.isEmpty())
        menuCallDefaultNumber.addAll(menuItemsCallNumbers)

    // Emails are deduplicated by address. The label is the email caption, plus the comment on a
    // new line when there is one.
    val emails = mutableListOf<ValueWithKind>()
    this.emails.forEach { email ->
        if (email.email.isNotBlank() && !emails.contains { it.value == email.email }) {
            val typeText = res.getString(R.string.profile_group_email) +
                if (email.comment.isNotBlank()) "\n" + email.comment else ""
            emails.add(ValueWithKind(email.email, typeText))
        }
    }

    adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, dividerPadding = 0, id = 1).updateItems { sheet ->
        if (sheet.items.size > 0)
            // The single name string is split into a FullName by spaces.
            sheet.updateItem(0, NameCardSheetItem(sheet, account, AvatarType.CONTACT, FullName.fromStringBySpace(name), "", avatar))
        else
            sheet.addItem(NameCardSheetItem(sheet, account, AvatarType.CONTACT, FullName.fromStringBySpace(name), "", avatar))
        if (1 < sheet.items.size)
            sheet.updateItem(1, ButtonsCardSheetItem(sheet, account, false, access, false, menuCallDefaultNumber, menuItemsSms, menuItemsGsm, emails.map { it.value }))
        else
            sheet.addItem(ButtonsCardSheetItem(sheet, account, false, access, false, menuCallDefaultNumber, menuItemsSms, menuItemsGsm, emails.map { it.value }))
        sheet.trimItems(2)
    })

    adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, dividerPadding = textMLR, id = 2).updateItems { sheet ->
        menuItemsCallNumbers.forEachIndexed { i, item ->
            if (i < sheet.items.size) sheet.updateItem(i, PhoneNumberCardSheetItem(sheet, i + 1, item))
            else sheet.addItem(PhoneNumberCardSheetItem(sheet, i + 1, item))
        }
        sheet.trimItems(menuItemsCallNumbers.size)
    })

    adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(res.getString(R.string.personal_about), dividerPadding = textMLR, id = 3).updateItems { sheet ->
        var i = 0
        for (email in emails) {
            if (i < sheet.items.size) sheet.updateItem(i, EmailCardSheetItem(sheet, i + 1, email.value, email.kind))
            else sheet.addItem(EmailCardSheetItem(sheet, i + 1, email.value, email.kind))
            ++i
        }
        org?.name?.takeIf { it.isNotBlank() }?.let { company ->
            if (i < sheet.items.size) sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.personal_company), company))
            else sheet.addItem(sheet.nameValueItem(res.getString(R.string.personal_company), company))
            ++i
        }
        department.takeIf { it.isNotBlank() }?.let { dept ->
            if (i < sheet.items.size) sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.personal_department), dept))
            else sheet.addItem(sheet.nameValueItem(res.getString(R.string.personal_department), dept))
            ++i
        }
        position.takeIf { it.isNotBlank() }?.let { pos ->
            if (i < sheet.items.size) sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.personal_position), pos))
            else sheet.addItem(sheet.nameValueItem(res.getString(R.string.personal_position), pos))
            ++i
        }
        website.takeIf { it.isNotBlank() }?.let { web ->
            if (i < sheet.items.size) sheet.updateItem(i, UrlCardSheetItem(sheet, ++i, web, res.getString(R.string.personal_url)))
            else sheet.addItem(UrlCardSheetItem(sheet, ++i, web, res.getString(R.string.personal_url)))
        }
        if (birthday != null) {
            if (i < sheet.items.size) sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.personal_birthday), Clock.formatLongDate(birthday!!)))
            else sheet.addItem(sheet.nameValueItem(res.getString(R.string.personal_birthday), Clock.formatLongDate(birthday!!)))
            ++i
        }
        if (comment.isNotEmpty()) {
            if (i < sheet.items.size) sheet.updateItem(i, sheet.nameValueItem(res.getString(R.string.personal_note), comment))
            else sheet.addItem(sheet.nameValueItem(res.getString(R.string.personal_note), comment))
            ++i
        }
        sheet.trimItems(i)
    })
}

/**
 * Shows a name header plus a deduplicated phone list. styleAddPhone picks rows with the
 * add-to-call icon and a plain text-margin divider. Otherwise rows use the flagged constructor and
 * the divider inset also covers a 24-size icon and two margins, for example 24 + 2×16 = 56 px.
 */
fun List<ValueWithKind>.updateProfileSheets(adapter: CardSheetAdapter, account: String, name: FullName, avatar: String, styleAddPhone: Boolean) {
    val res = App.instance.resources
    val textMLR = if (styleAddPhone) res.getDimensionPixelOffset(R.dimen.text_margin)
                  else res.getDimensionPixelOffset(R.dimen.size_icon_24) + 2*res.getDimensionPixelOffset(R.dimen.text_margin)

    // Keeps the first entry for each value, so its kind wins.
    val phones = this.distinctBy { it.value }

    adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, dividerPadding = 0, id = 1).updateItems { sheet ->
        if (sheet.items.size > 0)
            sheet.updateItem(0, NameCardSheetItem(sheet, account, AvatarType.CONTACT, name, "", avatar))
        else
            sheet.addItem(NameCardSheetItem(sheet, account, AvatarType.CONTACT, name, "", avatar))
        sheet.trimItems(1)
    })

    adapter.addIfNewOrRemoveIfEmpty(adapter.cardsheet(null, dividerPadding = textMLR, id = 2).updateItems { sheet ->
        var i = 0
        for (phone in phones) {
            if (styleAddPhone) {
                if (i < sheet.items.size) sheet.updateItem(i, PhoneNumberCardSheetItem(sheet, ++i, phone, R.drawable.toolbar_icon_ad_to_call))
                else sheet.addItem(PhoneNumberCardSheetItem(sheet, ++i, phone, R.drawable.toolbar_icon_ad_to_call))
            } else {
                if (i < sheet.items.size) sheet.updateItem(i, PhoneNumberCardSheetItem(sheet, ++i, true, phone))
                else sheet.addItem(PhoneNumberCardSheetItem(sheet, ++i, true, phone))
            }
        }
        sheet.trimItems(i)
    })
}

/**
 * Returns false and does nothing when this adapter is already installed, so the history adapter is
 * attached only once per switch. Otherwise it installs the card adapter, attaches the calls
 * adapter and returns true.
 */
fun RecyclerView.setCardSheetAdapter(adapter: CardSheetAdapter, contactCallsHistoryAdapter: ContactCallsAdapter): Boolean {
    if (this.adapter == adapter) return false
    setCardSheetAdapter(adapter)
    contactCallsHistoryAdapter.attach(this)
    return true
}

/*
 * The receiver-first forms in which the screens call the functions above.
 */

@JvmName("sendEmailOf")
fun sendEmail(activity: Activity, email: String) = activity.sendEmail(email)

@JvmName("callPhoneByDeviceOf")
fun callPhoneByDevice(activity: Activity, phone: String) = activity.callPhoneByDevice(phone)

/**
 * Shares its JVM name with the next wrapper. The parameter types differ, so the JVM signatures
 * stay distinct.
 */
@JvmName("openChatForSmsOf")
fun openChatForSms(activity: Activity, phone: String, getSmsFaxChat: (String) -> String) =
    activity.openChatForSms(phone, getSmsFaxChat)

@JvmName("openChatForSmsOf")
fun openChatForSms(activity: Activity, chatId: String?, phone: String) = activity.openChatForSms(chatId, phone)

/**
 * owner only supplies the log tag for the invalid-number message.
 */
@JvmName("getChatIdByPhoneNumberOf")
fun getChatIdByPhoneNumber(owner: Any, phone: String, rosterStorage: RosterStorage, vcardStorage: VcardStorage): String? =
    owner.getChatIdByPhoneNumber(phone, rosterStorage, vcardStorage)

/**
 * Shares its JVM name with the AB.Contact wrapper below. Their parameter lists differ, so both
 * compile as overloads.
 */
@JvmName("updateProfileSheetsOf")
fun updateProfileSheets(contact: BaseContact, adapter: CardSheetAdapter, chat: Chat?, profile: Profile) =
    contact.updateProfileSheets(adapter, chat, profile)

@JvmName("updateProfileSheetsOf")
fun updateProfileSheets(contact: AB.Contact, adapter: CardSheetAdapter, profile: Profile) =
    contact.updateProfileSheets(adapter, profile)

@JvmName("updateRosterProfileSheetsOf")
fun updateRosterProfileSheets(vcard: Vcard, adapter: CardSheetAdapter, account: String, avatarType: AvatarType, canChat: Boolean, chat: Chat?, outgoingLines: OutgoingLines, profile: Profile) =
    vcard.updateRosterProfileSheets(adapter, account, avatarType, canChat, chat, outgoingLines, profile)
