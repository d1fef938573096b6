/*
 * Injekt type reference that carries the full generic type RosterStorage.
 */
package com.pelmebex.talker.main.master.chats

import ellevio.messenger.RosterStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class RosterStorageTypeRef : FullTypeReference<RosterStorage>()
