package com.pelmebex.talker.main.details.chat

import ellevio.messenger.AuthStorage
import ellevio.messenger.TextMessage
import ellevio.messenger.TextMessage.MentionAttribute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** The rules the chat screens rest on: how a text's mentions are read and when one marks the message as mentioning me. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val alice = "501@users.messenger.example"
    private val bob = "502@users.messenger.example"

    private fun payload(vararg mentions: Pair<Int, String>) = TextMessage.parsePayload(
        """{"body":"Hi Alice and Bob","attributes":[""" +
            mentions.joinToString(",") { (at, who) -> """{"type":"mention","position":$at,"length":${if (who == alice) 5 else 3},"account":"$who"}""" } + "]}")

    @Test
    fun mentionsAreParsedAndMarkOnlySentMessagesThatMentionMe() {
        Injekt.get<AuthStorage>().updateEllevioAuthorization(alice, "hash")
        val both = payload(3 to alice, 13 to bob)
        assertEquals("Hi Alice and Bob", both.body)
        assertEquals(listOf(MentionAttribute(3, 5, alice), MentionAttribute(13, 3, bob)), both.mentions)
        assertNull(TextMessage.parsePayload("""{"body":"plain"}""").mentions)

        assertTrue(TextMessage.payloadFlags(1L, 0, both).mention)
        // a message not yet sent is never marked, whatever its flags say
        assertFalse(TextMessage.payloadFlags(null, 0x200, both).mention)
        // the sender's bit 2 keeps the mark off
        assertFalse(TextMessage.payloadFlags(1L, 2, both).mention)
        // a mention of Bob alone is not one of me
        assertFalse(TextMessage.payloadFlags(1L, 0, payload(13 to bob)).mention)
    }
}
