package com.pelmebex.talker.main.details.call

import ellevio.messenger.Call

/**
 * Holds no state, so one shared instance serves every caller. Every other component passes through
 * unchanged.
 */
object CopyCallLambda : (Call)->Call
{
	// Copies the call with only its 16th property reset to false
	override fun invoke(call: Call): Call = call.copy(
		call.component1(), call.component2(), call.component3(), call.component4(), call.component5(),
		call.component6(), call.component7(), call.component8(), call.component9(), call.component10(),
		call.component11(), call.component12(), call.component13(), call.component14(), call.component15(),
		false)
}
