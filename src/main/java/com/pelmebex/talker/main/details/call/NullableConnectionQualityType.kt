/*
 * Injekt type reference for ConnectionQuality, declared with a nullable type argument.
 */
package com.pelmebex.talker.main.details.call

import ellevio.classes.ConnectionQuality
import uy.kohesive.injekt.api.FullTypeReference

object NullableConnectionQualityType : FullTypeReference<ConnectionQuality?>()
