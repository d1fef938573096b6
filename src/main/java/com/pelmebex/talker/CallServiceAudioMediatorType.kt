/*
 * Subclassing FullTypeReference keeps AudioMediator's full type available to Injekt at runtime.
 */
package com.pelmebex.talker

import ellevio.audio2.AudioMediator
import uy.kohesive.injekt.api.FullTypeReference

class CallServiceAudioMediatorType : FullTypeReference<AudioMediator>()
