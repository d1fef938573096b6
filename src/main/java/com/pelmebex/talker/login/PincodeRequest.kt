/*
 * Holds the request state machine used by the pincode sender and checker. Subclasses set SENDING
 * and start updateTask, which reports progress every 500 ms. onInternalSuccess or onInternalError
 * then picks the next state from canResendAt and sentCount. When a cooldown runs out, updateTask
 * returns the state to READY.
 */
package com.pelmebex.talker.login

import ellevio.errors.ApiException
import ellevio.errors.NetworkException
import ellevio.utils.getUiHandler

sealed class PincodeRequest {
    enum class State {
        READY,
        SENDING,
        SUCCESS_COOLDOWN,
        ERROR_COOLDOWN,
        ERROR,
        COUNT_LIMIT
    }

    abstract val sendCountLimit: Int

    var state: State = State.READY
        protected set(value) {
            // Assigning the same value again does not fire onStateChanged.
            if (value == state) return
            field = value
            onStateChanged(value)
        }

    var onStateChanged: (newState: State) -> Unit = { _ -> }
    var onProgress: (newState: State, data: Long) -> Unit = { _, _ -> }

    protected var canResendAt: Long = 0L
    protected var sentCount = 0

    // Seconds left until canResendAt, rounded up
    private val timeout: Long
        get() {
            // Example: 1500 ms left gives (1500+999)/1000 = 2. A time now or in the past gives 0
            // or less.
            return (canResendAt - System.currentTimeMillis() + 999) / 1_000
        }
    protected var onError: LoginAuthorizer.ErrorCallback = LoginAuthorizer.ErrorCallback { }
    protected var onSuccess: (incomingLogin: String?) -> Unit = { _ -> }

    protected val updateTask: Runnable = object : Runnable {
        override fun run() {
            // Removing any pending post first keeps a single polling loop, however often run is
            // called.
            getUiHandler().removeCallbacks(this)
            when (state) {
                State.SENDING -> {
                    onProgress(state, 0)
                    getUiHandler().postDelayed(this, 500)
                }
                State.SUCCESS_COOLDOWN,
                State.ERROR_COOLDOWN -> {
                    // Once timeout is 0 or less the cooldown ends and READY stops the loop.
                    if (timeout > 0) {
                        onProgress(state, timeout)
                        getUiHandler().postDelayed(this, 500)
                    } else state = State.READY
                }
                State.READY,
                State.ERROR,
                State.COUNT_LIMIT -> {}
            }
        }
    }

    protected fun onInternalSuccess(data: String?) {
        // A positive canResendAt means the subclass set a cooldown before reporting success.
        state = if (canResendAt > 0) State.SUCCESS_COOLDOWN else State.READY
        updateTask.run()
        onSuccess(data)
    }

    protected fun onInternalError(error: Throwable) {
        sentCount ++
        canResendAt = when (error) {
            is NetworkException.TooManyRequests -> System.currentTimeMillis() + error.delay
            is ApiException.RequestLimit -> System.currentTimeMillis() + error.delay
            else -> 0L
        }

        state = when {
            // Reaching the count limit takes precedence over a server-given delay.
            sentCount >= sendCountLimit -> State.COUNT_LIMIT
            canResendAt > 0L -> State.ERROR_COOLDOWN
            else -> State.ERROR
        }

        updateTask.run()
        onError.error(error)
    }
}
