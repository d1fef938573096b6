/*
 * Runs pincode verification and the user-info lookup on the state machine shared through
 * PincodeRequest. Each call stores its callbacks, sets SENDING, starts the progress loop and
 * passes the work to flow.loginAuth. The result comes back through onInternalError or
 * onInternalDone.
 */
package com.pelmebex.talker.login

class PincodeChecker : PincodeRequest() {
    /**
     * With this limit, failed checks end in ERROR or ERROR_COOLDOWN and in practice never reach
     * COUNT_LIMIT.
     */
    override val sendCountLimit: Int = Int.MAX_VALUE

    fun checkCode(
        flow: LoginFlow,
        login: String,
        pincode: String,
        onDone: LoginAuthorizer.LoginDoneCallback,
        onError: LoginAuthorizer.ErrorCallback,
        callback: () -> Unit
    ) {
        // A retry is allowed straight from ERROR. In other states, or without a connection, the
        // call does nothing and callback is not run.
        if (state !in arrayOf(State.READY, State.ERROR) || !flow.internetConnectionIsReady()) {
            return
        }
        onSuccess = { s -> onDone.done(s) }
        this.onError = onError
        canResendAt = 1L
        state = State.SENDING

        flow.loginAuth.checkPincode(login, pincode,
            this::onInternalError,
            this::onInternalDone
        )
        updateTask.run()

        callback()
    }

    fun getUserInfo(
        flow: LoginFlow,
        onDone: LoginAuthorizer.LoginDoneCallback,
        onError: LoginAuthorizer.ErrorCallback
    ) {
        if (state != State.READY || !flow.internetConnectionIsReady()) {
            return
        }

        onSuccess = { s -> onDone.done(s) }
        this.onError = onError
        state = State.SENDING

        flow.loginAuth.getUserInfo(
            this::onInternalError,
            this::onInternalDone
        )
        updateTask.run()
    }

    private fun onInternalDone(productId: String?) {
        sentCount ++
        canResendAt = 0L
        onInternalSuccess(productId)
    }
}
