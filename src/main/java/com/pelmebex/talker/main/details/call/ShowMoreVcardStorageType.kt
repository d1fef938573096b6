/*
 * Injekt type reference that captures VcardStorage as a full generic type.
 */
package com.pelmebex.talker.main.details.call

import ellevio.messenger.VcardStorage
import uy.kohesive.injekt.api.FullTypeReference

object ShowMoreVcardStorageType : FullTypeReference<VcardStorage>()
