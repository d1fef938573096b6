/*
 * Requests a pincode for a login. Five sends, counting successes and failures alike, lead to
 * COUNT_LIMIT, which lasts until reset.
 */
package com.pelmebex.talker.login

class PincodeSender : PincodeRequest() {
    override val sendCountLimit: Int = 5

    /**
     * Acts on the passed state, not the current one. COUNT_LIMIT clears the counter, ERROR only
     * reopens READY, and other states do nothing.
     */
    fun reset(ifState: State) {
        when (ifState) {
            State.COUNT_LIMIT -> {
                sentCount = 0
                state = State.READY
            }
            State.ERROR -> state = State.READY
            else -> {}
        }
    }

    fun sendCode(
        flow: LoginFlow,
        login: String,
        onSuccess: () -> Unit,
        onError: LoginAuthorizer.ErrorCallback,
        callback: () -> Unit
    ) {
        if (state != State.READY || !flow.internetConnectionIsReady()) {
            return
        }
        this.onSuccess = { onSuccess() }
        this.onError = onError
        canResendAt = 1L
        state = State.SENDING

        flow.loginAuth.sendPincode(login,
            this::onInternalError,
            this::onInternalDone
        )
        updateTask.run()

        callback()
    }

    private fun onInternalDone(nextDelay: Int) {
        sentCount ++
        canResendAt = System.currentTimeMillis() + nextDelay * 1000
        onInternalSuccess(null)
    }
}
