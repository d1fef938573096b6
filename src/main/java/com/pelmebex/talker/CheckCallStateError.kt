/*
 * Failure callback for a call-state check that reports a negative result to CallService and then
 * logs the error message.
 */
package com.pelmebex.talker

import ellevio.http.HttpResponse
import ellevio.sentry.actions.SentryVoiceCall
import ellevio.singletons.Log

class CheckCallStateError(
    private val type: SentryVoiceCall.CallStateChecks,
    private val callId: String,
    private val contextId: String
) : Function2<HttpResponse?, Throwable, Unit> {

    override fun invoke(response: HttpResponse?, error: Throwable) {
        // Reports false, with the error's string form as the detail, for the same type, call and
        // context ids.
        CallService.processCheckCallStateResult(type, callId, contextId, false, error.toString())
        Log.e(CallService.TAG, error.message)
    }
}
