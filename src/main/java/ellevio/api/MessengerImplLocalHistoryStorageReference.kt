/*
 * Captures the full LocalHistoryStorage type as an Injekt type reference key.
 */
package ellevio.api

import ellevio.messenger.LocalHistoryStorage
import uy.kohesive.injekt.api.FullTypeReference

class MessengerImplLocalHistoryStorageReference : FullTypeReference<LocalHistoryStorage>()
