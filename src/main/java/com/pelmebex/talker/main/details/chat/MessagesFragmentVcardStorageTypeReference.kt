/*
 * Captures the VcardStorage type as an Injekt FullTypeReference for typed lookups.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.VcardStorage

import uy.kohesive.injekt.api.FullTypeReference

class MessagesFragmentVcardStorageTypeReference : FullTypeReference<VcardStorage>()
