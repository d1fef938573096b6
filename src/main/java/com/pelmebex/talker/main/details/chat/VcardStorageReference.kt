/*
 * Injekt type token carrying the full generic type of VcardStorage for lookups.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.VcardStorage

import uy.kohesive.injekt.api.FullTypeReference

class VcardStorageReference : FullTypeReference<VcardStorage>()
