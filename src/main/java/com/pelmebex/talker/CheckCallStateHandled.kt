/*
 * Success callback for a call-state check that hands the server's answer on to CallService.
 */
package com.pelmebex.talker

import ellevio.api.Responses
import ellevio.http.HttpResponse
import ellevio.sentry.actions.SentryVoiceCall

class CheckCallStateHandled(
    private val type: SentryVoiceCall.CallStateChecks,
    private val callId: String,
    private val contextId: String
) : Function2<HttpResponse, Responses.IsCallHandled?, Unit> {

    override fun invoke(response: HttpResponse, isCallHandled: Responses.IsCallHandled?) {
        // A null body returns early, so CallService gets no result for this check.
        val handled = isCallHandled ?: return
        // Whether the call ended becomes the result, with no error text.
        CallService.processCheckCallStateResult(type, callId, contextId, handled.isCallEnded, null)
    }
}
