/*
 * Injekt FullTypeReference subclass that carries the AutoAttendant type for injection lookups.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import ellevio.mango.AutoAttendant.AutoAttendant
import uy.kohesive.injekt.api.FullTypeReference

class AutoAttendantTypeReference : FullTypeReference<AutoAttendant>() {
}
