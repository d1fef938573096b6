/*
 * Injekt type reference for VcardStorage, declared with a nullable type argument.
 */
package com.pelmebex.talker.main.details.call

import ellevio.messenger.VcardStorage
import uy.kohesive.injekt.api.FullTypeReference

object NullableVcardStorageType : FullTypeReference<VcardStorage?>()
