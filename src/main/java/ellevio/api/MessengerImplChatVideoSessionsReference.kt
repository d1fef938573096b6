/*
 * Captures the full ChatVideoSessions type as an Injekt type reference key.
 */
package ellevio.api

import ellevio.mango.vkcalls.ChatVideoSessions
import uy.kohesive.injekt.api.FullTypeReference

class MessengerImplChatVideoSessionsReference : FullTypeReference<ChatVideoSessions>()
