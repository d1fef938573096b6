/*
 * Runs the second-factor code check and the follow-up user-info request through the inherited
 * pincode request state. Both server replies come back through onInternalError or onInternalDone,
 * and from there to the callbacks the caller passed in.
 */
package com.pelmebex.talker.login

import com.pelmebex.talker.login.LoginAuthorizer.ErrorCallback
import com.pelmebex.talker.login.LoginAuthorizer.LoginDoneCallback

class SecondFactorChecker : PincodeRequest() {
    override val sendCountLimit: Int
        get() = Int.MAX_VALUE

    fun check2FA(
        flow: LoginFlow,
        token: String,
        code: String,
        onDone: LoginDoneCallback,
        onError: ErrorCallback,
        callback: () -> Unit
    ) {
        // The call is silently ignored unless the state is idle or a previous attempt failed. A
        // retry after ERROR is therefore allowed, but a check that is already SENDING is not
        // repeated.
        if (this.state !in arrayListOf(State.READY, State.ERROR) || !flow.internetConnectionIsReady()) {
            return
        }

        onSuccess = { onDone.done(it) }
        this.onError = onError
        canResendAt = 1
        state = State.SENDING
        flow.loginAuth.check2FA(token, code, this::onInternalError, this::onInternalDone)
        updateTask.run()
        callback()
    }

    fun getUserInfo(flow: LoginFlow, onDone: LoginDoneCallback, onError: ErrorCallback) {
        // Unlike check2FA, a previous ERROR state blocks this request.
        if (state != State.READY || !flow.internetConnectionIsReady()) {
            return
        }

        onSuccess = { onDone.done(it) }
        this.onError = onError
        state = State.SENDING
        flow.loginAuth.getUserInfo(this::onInternalError, this::onInternalDone)
        updateTask.run()
    }

    /**
     * Shared success path for both requests: it counts the send, clears canResendAt and then
     * passes objId to the inherited success handler.
     */
    private fun onInternalDone(objId: String?) {
        sentCount++
        this.canResendAt = 0
        onInternalSuccess(objId)
    }
}
