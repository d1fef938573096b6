/*
 * Injekt type reference that keeps the LocalHistoryStorage type for typed instance lookups.
 */
package ellevio.api

import ellevio.messenger.LocalHistoryStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class SyncChecksLocalHistoryType : FullTypeReference<LocalHistoryStorage>()
