/*
 * Injekt type reference that carries the full generic type VcardStorage.
 */
package com.pelmebex.talker.main.master.chats

import ellevio.messenger.VcardStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class VcardStorageTypeRef : FullTypeReference<VcardStorage>()
