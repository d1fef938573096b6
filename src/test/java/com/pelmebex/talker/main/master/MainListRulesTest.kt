package com.pelmebex.talker.main.master

import com.pelmebex.talker.main.master.contacts.CompareFilterResult
import com.pelmebex.talker.main.master.contacts.compareSearchFilter
import com.pelmebex.talker.main.master.contacts.findFormatted
import ellevio.api.JsonMessage
import ellevio.db2.calls.MemoryStorageImpl
import ellevio.messenger.CallItem
import ellevio.messenger.CallListType
import ellevio.messenger.CallMessage
import ellevio.messenger.CallsHistoryFilter
import ellevio.messenger.CallsRepository
import ellevio.messenger.ChatFolder
import ellevio.messenger.ChatType
import ellevio.messenger.MsgFlags
import ellevio.messenger.PredefinedFolder
import ellevio.messenger.formatUnreadCount
import ellevio.serialization.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.BackendState
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** The rules the main screen's lists rest on: the calls' period, the dial pad's digits, the chat folders and unread counts. */
@RunWith(RobolectricTestRunner::class)
class MainListRulesTest {
    @Test
    fun periodKeepsTheCallsBetweenItsEndsBothIncluded() {
        val state = BackendState().seedDemo()
        val alice = state.accountByUser("alice")!!
        val call = state.calls.first { it.owner == alice.id }
        val item = CallItem.fromMessage(CallMessage(call.sid, call.start, state.callJson(call, alice)["payload"].toString(), MsgFlags()))
        val validator = Injekt.get<CallsRepository.MissedRepository>() as CallsRepository.Validator
        fun keeps(from: Long, to: Long) =
            validator.isValid(item, CallsHistoryFilter(CallListType.ANY, "", emptySet(), CallsHistoryFilter.Period(from, to)))
        assertTrue(validator.isValid(item, CallsHistoryFilter.EMPTY_ANY))
        assertTrue(keeps(call.start, call.start))
        assertFalse(keeps(call.start + 1, call.start + 86_400_000))
        assertFalse(keeps(call.start - 86_400_000, call.start - 1))
    }

    @Test
    fun aCallListTypeIsFoundByItsOrdinal() {
        assertEquals(CallListType.MISSED, CallListType.byOrdinal(CallListType.MISSED.ordinal))
        assertNull(CallListType.byOrdinal(CallListType.entries.size))
    }

    @Test
    fun typedDigitsMatchAContactsNumberWithEitherPrefix() {
        // a contact's number form against the dial pad's digits: a prefix first, then a part inside
        assertEquals(CompareFilterResult.STARTS, compareSearchFilter("79990000003", "8999", false))
        assertEquals(CompareFilterResult.STARTS, compareSearchFilter("79990000003", "89990000003", false))
        assertEquals(CompareFilterResult.CONTAINS, compareSearchFilter("79990000003", "0003", false))
        assertEquals(CompareFilterResult.NOT_FOUND, compareSearchFilter("79990000003", "89990000004", false))
        // the matched part of the shown number, spacers included, whichever prefix was typed
        assertEquals("7 (999) 000-", "+7 (999) 000-00-03".findFormatted("8999000").first)
        assertEquals("7 (999) 000-", "+7 (999) 000-00-03".findFormatted("+7999000").first)
    }

    @Test
    fun chatFiltersAndUnreadCounts() {
        fun folder(type: PredefinedFolder) = ChatFolder(type.id, null, null)
        // the unread filter keeps chats with unread messages, the favourite (pinned) one pinned chats
        assertTrue(folder(PredefinedFolder.UNREAD).canContainChat("a", ChatType.PRIVATE_CHAT, false, 1))
        assertFalse(folder(PredefinedFolder.UNREAD).canContainChat("a", ChatType.PRIVATE_CHAT, true, 0))
        assertTrue(folder(PredefinedFolder.PINNED).canContainChat("a", ChatType.GROUP_CHAT, true, 0))
        assertFalse(folder(PredefinedFolder.PINNED).canContainChat("a", ChatType.GROUP_CHAT, false, 5))
        assertTrue(folder(PredefinedFolder.ALL).canContainChat("a", ChatType.GROUP_CHAT, false, 0))
        // a user's folder keeps the chats it lists
        assertTrue(ChatFolder("f1", "Work", setOf("a")).canContainChat("a", ChatType.PRIVATE_CHAT, false, 0))
        assertFalse(ChatFolder("f1", "Work", setOf("a")).canContainChat("b", ChatType.PRIVATE_CHAT, false, 0))
        // a row's unread badge
        assertEquals("7", formatUnreadCount(7))
        assertEquals("99", formatUnreadCount(99))
        assertEquals("99+", formatUnreadCount(100))
    }

    @Test
    fun memoryCacheAnswersEmptyBoundsAndFullPages() {
        val memory = MemoryStorageImpl(object : CallsRepository.Validator {
            override fun isValid(call: CallItem, filter: CallsHistoryFilter) = true
        })
        // a list whose cache holds nothing yet has no bounds
        assertNull(memory.getMin())
        assertNull(memory.getMax())

        // three cached calls before the asked sid fill a page of two: that page is done
        val state = stubserver.BackendServer().seed().state
        val alice = state.accounts.first { it.login == "alice" }
        memory.insertOrUpdate(state.calls.filter { it.owner == alice.id }.mapNotNull {
            CallItem.fromMessage(json.decodeFromJsonElement(JsonMessage.serializer(), state.callJson(it, alice)).toMessage())
        })
        var page: Pair<Int, Boolean>? = null
        memory.getBefore(Long.MAX_VALUE, 2, CallsHistoryFilter.EMPTY_ANY) { _, calls, _, done -> page = calls!!.size to done }
        assertEquals(2 to true, page)
    }
}
