/*
 * Injekt type reference for ActiveCallStorage, declared with a nullable type argument.
 */
package com.pelmebex.talker.main.details.call

import ellevio.messenger.ActiveCallStorage
import uy.kohesive.injekt.api.FullTypeReference

object NullableActiveCallStorageType : FullTypeReference<ActiveCallStorage?>()
