/*
 * Gives Injekt one shared singleton type token for VcardStorage.
 */
package com.pelmebex.talker.pick

import ellevio.messenger.VcardStorage
import uy.kohesive.injekt.api.FullTypeReference

internal object VcardStorageTypeReference: FullTypeReference<VcardStorage>()
