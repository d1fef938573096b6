package com.pelmebex.talker

import ellevio.messenger.VcardStorage
import uy.kohesive.injekt.api.FullTypeReference

/**
 * Subclassing captures the generic VcardStorage type so Injekt can resolve it.
 */
class OnCreateVcardStorageType : FullTypeReference<VcardStorage>()
