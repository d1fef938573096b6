/*
 * Injekt FullTypeReference subclass carrying the VcardStorage type for lookups.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import ellevio.messenger.VcardStorage
import uy.kohesive.injekt.api.FullTypeReference

class VcardStorageTypeReference : FullTypeReference<VcardStorage>() {
}
