/*
 * Captures the full generic type of HistoryStorage for Injekt registration and lookup.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.HistoryStorage
import uy.kohesive.injekt.api.FullTypeReference

class HistoryStorageTypeRef : FullTypeReference<HistoryStorage>()
