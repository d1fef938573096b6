/*
 * Builds the member list of a conference card sheet. Each model member is first mapped to a
 * description: the user's own account gets a "you" label and its own vcard avatar, "@trueconf"
 * numbers become external entries with no account, and all others are resolved through the
 * aggregated contact book in the call's context. The descriptions are sorted by name and written
 * into slots 0..n-1, each one updated or appended. The title then shows the member count and extra
 * slots are trimmed.
 */
package com.pelmebex.talker.main.details.call

import android.content.Context
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.groups.ChatMemberCardSheetItem
import com.pelmebex.talker.main.master.calls.CallViewModel
import ellevio.api.myAccount
import ellevio.api.myAccountAbonentId
import ellevio.messenger.AggregatedContact
import ellevio.messenger.AvatarType
import ellevio.messenger.CallMessage
import ellevio.messenger.FullName
import ellevio.messenger.Vcard
import ellevio.messenger.VcardType
import ellevio.settings
import ellevio.ui.adapters.CardSheet
import ellevio.ui.helpers.toLocalizedString
import ellevio.utils.takeIfNotEmpty

/**
 * Conference members list item
 */
internal class ConferenceSheetLambda5(
    val model: CallViewModel,
    val context: Context,
    val fragment: CallDetailsFragment,
    val call: CallMessage,
    ) : (CardSheet) -> Unit {
    override fun invoke(sheet: CardSheet) {
        // Numbers external members that have no display name
        var externalIndex = 0
        val sortedMembers = model.members.map { member ->
            when {
                member.abonentId == myAccountAbonentId -> CallMessage.ConferenceMemberDescription(
                    type = AggregatedContact.AggregatedType.PERSONAL,
                    name = FullName(context.getString(R.string.chat_list_you)),
                    account = myAccount,
                    avatarUri = fragment.vcardStorage.vcard(myAccount).avatarUri
                )
                // An external member keeps its display name if it is present and non-empty.
                // Otherwise it gets a numbered placeholder.
                member.number.contains("@trueconf") -> {
                    val name = member.displayName?.takeIfNotEmpty() ?:
                    context.getString(R.string.conference_external_member, externalIndex++)
                    CallMessage.ConferenceMemberDescription(
                        type = AggregatedContact.AggregatedType.PERSONAL,
                        name = FullName(name),
                        account = null,
                        avatarUri = null
                    )
                }
                else -> {
                    // Populate name and avatar from aggregated contacts
                    fragment.aggregatedBook.findByAbonentId(member, call.data.contextId)
                }
            }
        }.sortedWith(MemberNameComparator(settings.sortByFirstName))
        var i = 0
        // The variable i is both the slot index and the count of filled slots, so after the loop
        // it equals the number of members.
        sortedMembers.forEach { member ->
            val statusString = if (member.type == AggregatedContact.AggregatedType.ROSTER && member.account != null) {
                fragment.statusStorage[member.account].toLocalizedString()
            } else {
                null
            }
            // A null account is passed as an empty string. Only a DELETED vcard type changes the
            // avatar; every other type shows a contact avatar.
            val avatarTypeResId = Vcard.rosterAccountToVcardType(member.account.orEmpty(), fragment.roster)

            if (i < sheet.items.size) {
                sheet.updateItem(i, ChatMemberCardSheetItem(
                    sheet, member.account, member.name,
                    statusString, if (avatarTypeResId == VcardType.DELETED) AvatarType.DELETED else AvatarType.CONTACT,
                    member.avatarUri, null, null
                ))
            } else {
                sheet.addItem(ChatMemberCardSheetItem(
                    sheet, member.account, member.name,
                    statusString, if (avatarTypeResId == VcardType.DELETED) AvatarType.DELETED else AvatarType.CONTACT,
                    member.avatarUri, null, null
                ))
            }
            i++
        }
        // Zero members shows the empty-list text. Otherwise the plural count uses
        // model.members.size, which matches i because the mapping keeps one entry per member.
        sheet.setName(if (i == 0) context.getString(R.string.conference_no_members)
        else context.resources.getQuantityString(R.plurals.chat_members_count, model.members.size, model.members.size))
        // Trimming to i drops rows left over from an earlier pass that had more members.
        sheet.trimItems(i)
    }
}
