package ellevio.api

import ellevio.messenger.LocalHistoryStorage

import uy.kohesive.injekt.api.FullTypeReference

/**
 * Subclassing keeps the full generic type, so Injekt can resolve LocalHistoryStorage.
 */
class LocalHistoryStorageTypeReference : FullTypeReference<LocalHistoryStorage>()
