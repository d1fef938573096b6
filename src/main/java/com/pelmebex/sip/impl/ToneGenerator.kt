/*
 * Forwards tone, DTMF and stop requests to a native generator and turns any non-zero status into
 * an OperationError. On a zero pointer, withRef skips the call silently.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.IToneGenerator
import com.pelmebex.sip.OperationError

internal class ToneGenerator(ptr: Long): Reference(ptr), IToneGenerator {
	@Throws(OperationError::class)
	override fun playTone(tone: IToneGenerator.Tones) {
		withRef { pthis ->
			val status = MangoSIP.IToneGenerator_PlayTone(pthis, tone.ordinal)
			if (status != 0) throw OperationError(status)
		}
	}

	@Throws(OperationError::class)
	override fun playDTMF(digits: String) {
		withRef { pthis ->
			val status = MangoSIP.IToneGenerator_PlayDTMF(pthis, digits)
			if (status != 0) throw OperationError(status)
		}
	}

	@Throws(OperationError::class)
	override fun stop() {
		withRef { pthis ->
			val status = MangoSIP.IToneGenerator_Stop(pthis)
			if (status != 0) throw OperationError(status)
		}
	}
}
