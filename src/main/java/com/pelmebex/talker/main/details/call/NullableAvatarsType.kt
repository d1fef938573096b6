/*
 * Injekt type reference for Avatars, declared with a nullable type argument.
 */
package com.pelmebex.talker.main.details.call

import ellevio.messenger.Avatars
import uy.kohesive.injekt.api.FullTypeReference

object NullableAvatarsType : FullTypeReference<Avatars?>()
