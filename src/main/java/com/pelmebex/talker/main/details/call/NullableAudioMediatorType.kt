/*
 * Injekt type reference for AudioMediator, declared with a nullable type argument.
 */
package com.pelmebex.talker.main.details.call

import ellevio.audio2.AudioMediator
import uy.kohesive.injekt.api.FullTypeReference

object NullableAudioMediatorType : FullTypeReference<AudioMediator?>()
