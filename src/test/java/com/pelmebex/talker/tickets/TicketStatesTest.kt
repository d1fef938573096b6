/*
 * Checks three rules of the ticket model without any server: which statuses still count as active,
 * how a status id decodes from JSON, and which steps of the new-ticket wizard wait on an answer
 * delay.
 */
package com.pelmebex.talker.tickets

import ellevio.api.tickets.TicketStatus
import ellevio.api.tickets.isActiveTicket
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ticket states the chat's bottom panel and the new-ticket wizard rest on. */
@RunWith(RobolectricTestRunner::class)
class TicketStatesTest {
    /**
     * Filtering every TicketStatus value by isActiveTicket must leave exactly Closed and
     * Cancelled, so adding another inactive status means widening this expected set.
     */
    @Test
    fun onlyClosedAndCancelledTicketsTakeNoMoreComments() {
        assertEquals(setOf(TicketStatus.Closed, TicketStatus.Cancelled), TicketStatus.values().filterNot { it.isActiveTicket }.toSet())
        // a ticket without a status yet counts as active
        assertEquals(true, (null as TicketStatus?).isActiveTicket)
    }

    @Test
    fun anUnlistedStatusIdIsUnknownAndAListedOneIsMatchedById() {
        // A string matching no listed id decodes to Unknown instead of throwing, so an unlisted
        // server status still parses.
        assertEquals(TicketStatus.Unknown, Json.decodeFromString(TicketStatus.serializer(), "\"not-a-status\""))
        assertEquals(TicketStatus.InProgress, Json.decodeFromString(TicketStatus.serializer(), "\"7e9f1204-f46b-1410-fb9a-0050ba5d6c38\""))
    }

    @Test
    fun theWizardIgnoresAnswersOnlyWhileAnAnswerIsBeingShown() {
        // Steps 1 to 7 are each tried in turn, and only the three *_ANSWERED steps may report
        // willPostAnswerDelay.
        val waiting = (1..7).filter { CreateNewTicketState(step = it).willPostAnswerDelay }
        assertEquals(listOf(CreateNewTicketState.STEP_1_SELECT_GROUP_ANSWERED, CreateNewTicketState.STEP_2_SELECT_CATEGORY_ANSWERED,
            CreateNewTicketState.STEP_3_ENTER_MESSAGE_ANSWERED), waiting)
    }
}
