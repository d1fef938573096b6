/*
 * Subclassing FullTypeReference captures VcardStorage as a full Injekt type key.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.VcardStorage
import uy.kohesive.injekt.api.FullTypeReference

class VcardStorageTypeRef : FullTypeReference<VcardStorage>()
