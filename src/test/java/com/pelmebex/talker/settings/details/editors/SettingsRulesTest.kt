package com.pelmebex.talker.settings.details.editors

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import android.widget.CheckBox
import androidx.appcompat.widget.Toolbar
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.SettingsActivity
import com.pelmebex.talker.settings.SettingsPageName
import com.pelmebex.talker.settings.codecList
import com.pelmebex.talker.settings.codecNames
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.tapRow
import ellevio.mango.signInMessenger
import ellevio.messenger.ChatFolder
import ellevio.messenger.ChatType
import ellevio.messenger.PredefinedFolder
import ellevio.messenger.RawTime
import ellevio.messenger.ScheduleItem
import ellevio.messenger.ScheduleItemType
import ellevio.messenger.toSchedule
import ellevio.singletons.Clock
import kotlinx.serialization.json.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Instant

/** The rules the settings editors rest on: codec choice and order, DND periods, a schedule day's save and delete, a bare schedule's period, folder contents and work hours. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    @Test
    fun codecsDndPeriodsAndScheduleDays() {
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(RuntimeEnvironment.getApplication())
        try {
            signInMessenger(backend)

            // Codecs: the last enabled one can't be switched off, and the saved list keeps the shown order
            val codecs = Robolectric.buildActivity(CodecsActivity::class.java).setup()
            val list = codecList(codecs.get())
            val boxes = (0 until list.childCount).map { list.getChildAt(it).findViewById<CheckBox>(R.id.enabled) }
            boxes.forEach { if (it.isChecked && it.isEnabled) { it.performClick(); idle() } }
            val left = (0 until list.childCount).map { list.getChildAt(it).findViewById<CheckBox>(R.id.enabled) }
            assertEquals(1, left.count { it.isChecked })
            assertFalse(left.single { it.isChecked }.isEnabled)
            val shown = codecNames(list)
            codecs.get().onBackPressedDispatcher.onBackPressed()
            val saved = ellevio.settings.appSettings.sipCodecs!!
            assertEquals(shown, saved.map { it.name })
            assertEquals(1, saved.count { it.enabled })

            // DND: a preset period ends that many minutes from now
            val dnd = Robolectric.buildActivity(DndSettingsActivity::class.java).setup().get()
            assertFalse(menu(dnd).findItem(R.id.action_ok).isEnabled)
            tapRow(dnd, dnd.getString(R.string.period1h))
            val before = Clock.utc()
            shadowOf(dnd).clickMenuItem(R.id.action_ok)
            val till = shadowOf(dnd).resultIntent.getLongExtra(DndSettingsActivity.RESULT_TILL_TIME, 0)
            assertEquals(Activity.RESULT_OK, shadowOf(dnd).resultCode)
            assertTrue(till - before in 3_600_000L..3_660_000L)

            // Schedule days, opened with the extras the app passes: a new day may be saved at once, an
            // unchanged one may not, and only a kept one can be deleted
            val app = RuntimeEnvironment.getApplication()
            val day = ScheduleItem(ScheduleItemType.workdays, null, RawTime(9 * 3_600_000L), RawTime(18 * 3_600_000L))
            val fresh = Robolectric.buildActivity(CallsReceiverDaySettingsActivity::class.java, CallsReceiverDaySettingsActivity.intent(app, day, -1)).setup().get()
            assertTrue(menu(fresh).findItem(R.id.action_ok).isEnabled)
            assertFalse(menu(fresh).findItem(R.id.action_delete).isVisible)
            val kept = Robolectric.buildActivity(CallsReceiverDaySettingsActivity::class.java, CallsReceiverDaySettingsActivity.intent(app, day, 2)).setup().get()
            assertFalse(menu(kept).findItem(R.id.action_ok).isEnabled)
            assertTrue(menu(kept).findItem(R.id.action_delete).isVisible)

            // A schedule the server sends as a bare array of days spans 2016 to 2099
            val bare = JsonArray(emptyList()).toSchedule()!!
            assertEquals(listOf("2016-01-01", "2099-01-01"), listOf(bare.from!!, bare.until!!).map { Instant.ofEpochMilli(it.rawMillis).toString().take(10) })
        } finally {
            backend.stop()
        }
    }

    @Test
    fun folderContentsAndAnEmptyWorkInterval() {
        // Folders: a suggested one takes chats by their kind, a user folder only the chats it lists
        val unread = ChatFolder(PredefinedFolder.UNREAD.id, null, null)
        assertTrue(unread.canContainChat("a", ChatType.GROUP_CHAT, false, 2))
        assertFalse(unread.canContainChat("a", ChatType.GROUP_CHAT, false, 0))
        val channels = ChatFolder(PredefinedFolder.CHANNELS.id, null, null)
        assertTrue(channels.canContainChat("c", ChatType.CLOSED_CHANNEL, false, 0))
        assertFalse(channels.canContainChat("c", ChatType.PRIVATE_CHAT, false, 0))
        val work = ChatFolder("f1", "Work", setOf("a"))
        assertTrue(work.canContainChat("a", ChatType.PRIVATE_CHAT, false, 0))
        assertFalse(work.canContainChat("b", ChatType.PRIVATE_CHAT, true, 5))
        assertFalse(ChatFolder("f2", "Empty", null).canContainChat("a", ChatType.PRIVATE_CHAT, false, 0))

        // Work hours: an end equal to the start is refused with a notice, and the hours stay
        val backend = stubserver.BackendServer().seed().start()
        val app = RuntimeEnvironment.getApplication()
        backend.pointApp(app)
        try {
            signInMessenger(backend)
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, SettingsActivity.intent(app, SettingsPageName.WORKTIME)).setup().get()
            idle()
            settings.findViewById<View>(R.id.endTime).performClick()
            idle()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
                updateTime(9, 0)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            idle()
            assertEquals(settings.getString(R.string.time_interval_is_empty),
                ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
            assertEquals(18 * 60, ellevio.settings.appSettings.worktime.endMinutes)
        } finally {
            backend.stop()
        }
    }

    /** The menu of the screen's own toolbar, which is its action bar. */
    private fun menu(activity: Activity) = idle().let { activity.findViewById<Toolbar>(R.id.toolbar).menu }
}
