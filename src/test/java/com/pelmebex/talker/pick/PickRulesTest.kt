package com.pelmebex.talker.pick

import ellevio.api.mySipAccount
import ellevio.messenger.FullName
import ellevio.messenger.Vcard
import ellevio.messenger.VcardType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import android.app.Activity
import ellevio.api.JsonDraft
import ellevio.api.JsonMessage
import ellevio.messenger.MsgKind
import ellevio.ui.dialogs.DateTimeMaterialPicker
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the pickers rest on: which of the user's own numbers a call can be flipped to, and which chats a forward may go to. */
@RunWith(RobolectricTestRunner::class)
class PickRulesTest {
    private fun numbers(vararg numbers: String) = UserNumbersAdapter(
        Vcard(VcardType.ROSTER, FullName("Alice"), "", Json.parseToJsonElement("""{"general": {}, "telephony": {"numbers": [${numbers.joinToString()}]}}""").jsonObject),
        object : UserNumbersAdapter.Listener { override fun onSelect(number: String) {} }
    ).items.map { it.number }

    @Test
    fun theNumberChoiceListsOwnSipFirstThenEnabledPhonesByOrder() {
        // SIP ids first (the own account ahead), a delimiter, then phones by order, unordered last; switched-off and blank ones left out
        assertEquals(listOf(mySipAccount, "201@sip.test", "", "+79990000011", "+79990000012", "+79990000013"), numbers(
            """{"number": "tel:+79990000013", "status": "on"}""",
            """{"number": "+79990000012", "order": 2, "status": "on"}""",
            """{"number": "sip:201@sip.test", "order": 3, "status": "on"}""",
            """{"number": "+79990000011", "order": 1, "status": "on"}""",
            """{"number": "+79990000014", "order": 0, "status": "off"}""",
            """{"number": "tel:", "order": 0, "status": "on"}"""))
        // no phones: no delimiter; no numbers at all: nothing, not even the own SIP account
        assertEquals(listOf(mySipAccount, "201@sip.test"), numbers("""{"number": "201@sip.test", "status": "on"}"""))
        assertEquals(emptyList<String>(), numbers())
    }

    @Test
    fun forwardsGoToChannelsUnlessAVoiceMessageIsAmongThem() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun message(kind: MsgKind, sid: Long? = 7) = JsonMessage(kind.value, sid = sid, stime = 1, account = "502@users.messenger.example")
        fun allowsChannels(vararg messages: JsonMessage): Boolean? {
            ForwardingActivity.show(host, JsonDraft.ForwardList.fromList(messages.toList()))
            return shadowOf(host).nextStartedActivity?.getBooleanExtra(ForwardingActivity.ARG_ALLOW_CHANNELS, false)
        }
        assertEquals(true, allowsChannels(message(MsgKind.TEXT)))
        assertEquals(false, allowsChannels(message(MsgKind.TEXT), message(MsgKind.VOICE)))
        // unsent messages (no sid) and polls are not forwarded, and with nothing left the screen does not open
        assertNull(allowsChannels(message(MsgKind.TEXT, sid = null), message(MsgKind.POLL)))
    }

    @Test
    fun thePickedDateIsTheDayTheCalendarShowsInAZoneBehindUtc() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            // 15 June of next year, which the calendar holds as that day's UTC midnight
            val year = Calendar.getInstance().get(Calendar.YEAR) + 1
            val day = LocalDate.of(year, 6, 15).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            var picked: List<Int>? = null
            val date = DateTimeMaterialPicker.pickDateFromNow(day) { y, m, d -> picked = listOf(y, m, d) }
            date.show(host.supportFragmentManager, "pickDate")
            shadowOf(Looper.getMainLooper()).idle()
            date.requireDialog().findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(year, Calendar.JUNE, 15), picked)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
