package com.pelmebex.talker.main.details.chat.groups

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.ChatFragment
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.AuthStorage
import ellevio.messenger.AvatarType
import ellevio.messenger.ChatStorage
import ellevio.messenger.FullName
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.time.Duration

/**
 * From the team chat's profile Alice adds Bob back to the group (AddGroupMemberActivity), turns the
 * group's notifications off (ChatNotificationSettingsActivity) and makes the group's join link
 * (ChatLinkDialog), each reaching the back-end stand-in. The screen is tall enough for the profile's
 * rows, whose number grows as the server's features and the members come.
 */
@Config(qualifiers = "h1600dp")
@RunWith(RobolectricTestRunner::class)
class GroupMembersTest {
    private val alice = "501@users.messenger.example"
    private val bobId = "502@users.messenger.example"
    private val teamId = "team@conference.messenger.example"

    @Test
    fun addMemberNotificationsAndLink() {
        val backend = stubserver.BackendServer().seed().start()
        backend.state.globalFeatures += "join_links"
        val team = backend.state.chats.first { it.id == teamId }
        team.members -= bobId
        val (standIn, main) = openMainScreen(backend)
        try {
            await { Injekt.get<ChatStorage>()[teamId] != null }
            main.openChat(teamId, null)
            await { main.supportFragmentManager.fragments.any { it is ChatFragment && it.view != null } }
            main.detailsToolbar.performClick()
            val profile = Robolectric.buildActivity(GroupProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            // a row's tap, past the lists' guard against double taps
            fun tapRow(list: View, text: String) {
                await { textView(list, text) != null }
                var v: View = textView(list, text)!!
                while (v.parent !is RecyclerView) v = v.parent as View
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
                v.performClick()
            }
            val sheet = profile.window.decorView

            // add Bob, confirmed
            tapRow(sheet, profile.getString(R.string.add_group_member_activity))
            val add = Robolectric.buildActivity(AddGroupMemberActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
            tapRow(add.findViewById(R.id.rosterList), "Bob Ivanov")
            await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            await { bobId in team.members }

            // notifications off
            tapRow(sheet, profile.getString(R.string.message_notifications))
            val notifications = Robolectric.buildActivity(ChatNotificationSettingsActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
            notifications.findViewById<View>(R.id.notifications).performClick()
            await { alice in team.muted }

            // the join link: made at the stand-in and shown in the dialog
            tapRow(sheet, profile.getString(R.string.chat_link))
            await { team.joinLink != null }
            val dialog = profile.supportFragmentManager.findFragmentByTag(ChatLinkDialog::class.java.name) as ChatLinkDialog
            await { dialog.dialog?.findViewById<TextView>(R.id.link)?.text?.toString() == team.joinLink }

            // a member row that showed the add entry's icon, rebound for a member without an avatar, shows none
            val row = ChatMemberCardSheetItem.ViewHolder(profile.layoutInflater.inflate(R.layout.item_cardsheet_chat_member, null))
            val cards = CardSheet(CardSheetAdapter(object : CardSheetAdapter.Listener {}))
            fun member(icon: Int?) = ChatMemberCardSheetItem(cards, null, false, FullName("Guest"), null, AvatarType.CONTACT, null, icon, null)
            member(R.drawable.group_chat_edit_add_member).onBindViewHolder(row, cards.adapter.listener)
            member(null).onBindViewHolder(row, cards.adapter.listener)
            assertEquals(null, row.itemView.findViewById<ImageView>(R.id.avatar).drawable)
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }
}
