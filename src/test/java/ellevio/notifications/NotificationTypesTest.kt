package ellevio.notifications

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NotificationTypesTest {

    @Test
    fun channelsAreGroupedAndFoundByTheirIdPrefix() {
        assertEquals(NotificationGroup.CALLS, NotificationType.N01_INCOMING_CALL.group())
        assertEquals(NotificationGroup.CHATS, NotificationType.N06_PRIVATE.group())
        assertEquals(NotificationGroup.CONNECTION, NotificationType.N13_KEEPALIVE.group())
        // Reminders have no group of their own, but their channel goes with the calls.
        assertNull(NotificationType.N014_REMINDER.group())
        assertEquals(NotificationGroup.CALLS, NotificationType.N014_REMINDER.channelGroup())

        // A channel id is the type's name, a version suffix and more; the prefix finds the type again.
        assertEquals(NotificationType.N07_GROUP, NotificationType.fromString("N07_GROUP.v4.chat_1".substringBefore(".v4.")))
        assertNull(NotificationType.fromString("unknown"))
        assertEquals(NotificationType.N08_CHANNEL, NotificationType.fromName(NotificationType.N08_CHANNEL.nameResId))

        assertTrue(getCustomRinger(NotificationType.N015_INVITE_VKS))
        assertFalse(getShowBadge(NotificationType.N05_SIP_CONNECTING))
    }
}
