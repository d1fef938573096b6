/*
 * Injekt type token carrying the full generic type of PinnedStorage for lookups.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.PinnedStorage

import uy.kohesive.injekt.api.FullTypeReference

class PinnedStorageReference : FullTypeReference<PinnedStorage>()
