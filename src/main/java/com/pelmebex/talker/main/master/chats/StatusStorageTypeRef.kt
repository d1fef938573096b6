/*
 * Injekt type reference that carries the full generic type StatusStorage.
 */
package com.pelmebex.talker.main.master.chats

import ellevio.messenger.StatusStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class StatusStorageTypeRef : FullTypeReference<StatusStorage>()
