/*
 * Captures the full CallsTechInfo type as an Injekt type reference key.
 */
package ellevio.api

import ellevio.messenger.CallsTechInfo
import uy.kohesive.injekt.api.FullTypeReference

class MessengerImplCallsTechInfoReference : FullTypeReference<CallsTechInfo>()
