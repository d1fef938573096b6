/*
 * Injekt type reference that carries the full generic type HistoryStorage.
 */
package com.pelmebex.talker.main.master.chats

import ellevio.messenger.HistoryStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class HistoryStorageTypeRef : FullTypeReference<HistoryStorage>()
