package com.pelmebex.talker.main.details.chat.groups

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity
import ellevio.config
import ellevio.config.ServerTogglesPreferences
import ellevio.mango.await
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.AuthStorage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubserver.BackendState
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * From a group's profile Alice edits the group (GroupNameActivity): its "History visibility" page
 * shows the previous history to new members; a closed channel's "Channel type" page opens it. Both
 * reach the back-end stand-in once she saves.
 */
@RunWith(RobolectricTestRunner::class)
class GroupSettingsPagesTest {
    private val teamId = "team@conference.messenger.example"
    private val newsId = "news@conference.messenger.example"

    /** The chat's profile opened from its toolbar, then its edit page: [row]'s page, [option] picked, saved. */
    private fun edit(main: MainActivity, chatId: String, row: Int, option: Int) {
        // the chat shown before is closed first, so that the toolbar is the new chat's
        main.closeDetails()
        shadowOf(Looper.getMainLooper()).idle()
        openChatScreen(main, chatId)
        main.detailsToolbar.performClick()
        val profile = Robolectric.buildActivity(GroupProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        profile.onOptionsItemSelected(RoboMenuItem(R.id.action_edit))
        val page = Robolectric.buildActivity(GroupNameActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        await { page.findViewById<View>(row).visibility == View.VISIBLE }
        page.findViewById<View>(row).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // the option's row is the view that takes the tap
        generateSequence(textView(dialog.window!!.decorView, page.getString(option)) as View?) { it.parent as? View }
            .first { it.hasOnClickListeners() }.performClick()
        page.invalidateOptionsMenu()
        page.onOptionsItemSelected(RoboMenuItem(R.id.action_ok))
    }

    @Test
    fun historyVisibilityAndChannelType() {
        val backend = stubserver.BackendServer().seed().start()
        backend.state.globalFeatures += ServerTogglesPreferences.ToggleName.HISTORY_VISIBILITY.value
        val team = backend.state.chats.first { it.id == teamId }
        val news = BackendState.Chat(newsId, BackendState.GROUP, "News", team.creator, team.created, team.members.toMutableList())
            .apply { channelType = "closed" }
        backend.state.chats += news
        val (standIn, main) = openMainScreen(backend)
        try {
            await { config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.HISTORY_VISIBILITY) }
            edit(main, teamId, R.id.showPreviousHistory, R.string.history_visibility_visible)
            await { team.showPreviousHistory }

            edit(main, newsId, R.id.channelType, R.string.channel_configure_open)
            await { news.channelType == "open" }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }
}
