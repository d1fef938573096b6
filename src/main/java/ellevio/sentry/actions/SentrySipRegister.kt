/*
 * Tracks SIP registration as a Sentry transaction in which each attempt opened by recovery() is a
 * Register child span, and network, config, exception and timeout events become child spans
 * finished at once. new() starts the transaction and arms a fail watchdog through SentryHub, and
 * start() then feeds state into the active instance and opens the first attempt. The ending paths
 * close the open Register span, cancel the watchdog and report the outcome to the active
 * SentryLogin. Most entry points first check that the transaction is unfinished and within
 * SPAN_LIMIT.
 */
package ellevio.sentry.actions

import io.sentry.ISpan
import io.sentry.ITransaction
import io.sentry.SentryNanotimeDate
import io.sentry.Span
import io.sentry.SpanStatus
import ellevio.messenger.AppSettings
import ellevio.sentry.SentryHub
import ellevio.sentry.ServiceName
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.contains

class SentrySipRegister private constructor() : SentryAction(null) {

	enum class Actions {
		Register,
		NetworkStateChange,
		SipConfigChange,
		SipException,
		Timeout
	}

    override val serviceName = ServiceName.Sip

	private var attempt = 0

	/**
	 * Returns the latest unfinished child span with this operation, or null when the span is not a
	 * transaction.
	 */
	private fun findOp(action: Actions): Span? {
		return (super.span as? ITransaction)?.spans?.findLast {
			it.operation == action.name && !it.isFinished
		}
	}

	private fun startRegister(description: String): ISpan? {
		return super.span?.startChild(Actions.Register.name, description)
	}

	private fun endRegister(statusText: String, error: Throwable? = null) {
		findOp(Actions.Register)?.let {
			try {
				// Appends to the attempt label, so "#2 : " ends as "#2 : done".
				it.description += statusText
				if (error != null) {
					hub?.finishSpan(it, configName, SpanStatus.INTERNAL_ERROR, error)
				}
				else {
					hub?.finishSpan(it, configName, SpanStatus.OK, null)
				}
			}
			catch (e: Throwable) {
				// If updating or finishing throws, the span is finished with INTERNAL_ERROR
				// carrying that error.
				hub?.finishSpan(it, configName, SpanStatus.INTERNAL_ERROR, e)
			}
		}
	}

	private fun addEvent(action: Actions, description: String?, tags: Map<String, Any>?) {
		// Event spans start and finish immediately, so they mark a moment rather than a duration.
		super.span?.startChild(action.name, description)?.let {
			try {
				Log.d(TAG, "#sentry action [${it.spanContext.spanId}] – $action - $description, parent: ${super.span?.spanContext?.spanId}")
				setTags(it, tags)
				hub?.finishSpan(it, configName, SpanStatus.OK, null)
			}
			catch (e: Throwable) {
				hub?.finishSpan(it, configName, SpanStatus.INTERNAL_ERROR, e)
			}
		}
	}

	fun addNetworkStateChange(hasConnection: Boolean, statusText: String) {
		abortOnSpanLimit {
            val connection = sentryNameForConnectionState(hasConnection)
            val connectionTags = getConnectionTags()
			addEvent(Actions.NetworkStateChange, connection, connectionTags + ("statusText" to statusText))
			// The latest connection state is also copied onto the transaction itself.
			super.span?.setTag("connection", connection)
			super.span?.let { setTags(it, connectionTags) }
		}
	}

	fun addSipConfigChange(config: AppSettings.ConnectionConfig) {
		abortOnSpanLimit {
			saveSipConfig(config) {
				addEvent(Actions.SipConfigChange, null, it)
				// The same tag map goes to the event and to the transaction.
				it.forEach { (key, value) -> super.span?.setTag(key, value) }
			}
		}
	}

	fun recovery() {
        // Closes the previous attempt before counting, even if the span limit then stops the new
        // one; the third call ends "#2 : " as "#2 : recovery" and opens "#3 : ".
        endRegister("recovery")
		abortOnSpanLimit {
			++attempt
			super.span?.description = "SipRegister attempts: $attempt"
			super.span?.setTag("attempt", "$attempt")
			startRegister("#$attempt : ")
		}
	}

	fun timeoutEvent() {
		addEvent(Actions.Timeout, "RegisterWatchdog", null)
	}

	override fun timeout(timeoutName: String) {
		// With success false, only the 120-second rule or the span limit can pre-empt recording
		// the timeout.
		isLimitExceeded(false) {
			addAction("Timeout", timeoutName, Clock.utc(), null)
			endWithUnknown(timeoutName)
		}
	}

	private fun abortOnSpanLimit(onNoLimit: () -> Unit) {
		(super.span as? ITransaction)?.let {
			if (it.isFinished) return
			// With 51 or more spans, the transaction ends as UNKNOWN with "Abort"/"SpanLimit"
			// instead of running the block.
			if (it.spans.size > SPAN_LIMIT) endWithUnknown("Abort", "SpanLimit") else onNoLimit()
		}
	}

	private fun isLimitExceeded(success: Boolean, onNoLimit: () -> Unit) {
		(super.span as? ITransaction)?.let {
			if (it.isFinished) return

			// elapsed time of the transaction in whole seconds, rounded up
			val diff = SentryNanotimeDate().diff(it.startDate)
			// Nanoseconds become milliseconds and then seconds, rounded up; 1,500,000,000 ns gives
			// 1500 ms and (1500+999)/1000 = 2 s.
			val seconds = ((diff / 1000000L) + 999L) / 1000L
			val erred = sentryNameForConnectionState(false)
			// True if any recorded network event reported lost connection.
			val reconnect = it.spans.contains { span -> span.operation == Actions.NetworkStateChange.name && span.description == erred }

			when {
				// Means at least 120 s; a lost connection ends as UNKNOWN, otherwise as an error.
				seconds > FAIL_TIMEOUT - 1 -> {
					if (reconnect) {
						endWithUnknown(FAIL_TIMEOUT_NAME)
					}
					else {
						endWithError(FAIL_TIMEOUT_NAME)
					}
				}
				// A done() after more than 10 s ends as UNKNOWN rather than OK.
				success && seconds > SUCCESS_TIMEOUT -> endWithUnknown(SUCCESS_TIMEOUT_NAME)
				else -> abortOnSpanLimit(onNoLimit)
			}
		}
	}

	fun abort() {
		isLimitExceeded(false) { endWithUnknown("Abort") }
	}

	fun fatalError(code: Int, errorText: String?) {
		endWithError("Error[$code]", errorText)
	}

	fun sipException(code: Int, errorText: String?) {
		addEvent(Actions.SipException, "code=$code", mapOf("code" to "$code", "errorText" to (errorText ?: "")))
		// The empty block only enforces the span limit after the new event.
		abortOnSpanLimit { }
	}

	private fun endWithError(errorType: String, errorText: String? = null) {
		(super.span as? ITransaction)?.let {
			if (!it.isFinished) {
				endRegister("error")
				setTransactionError(errorType, errorText)
				SentryHub.cancelTimeout(this)
				SentryLogin.active()?.sipDone(super.span as? ITransaction, SpanStatus.INTERNAL_ERROR)
			}
		}
	}

	private fun endWithUnknown(errorType: String, errorText: String? = null) {
		(super.span as? ITransaction)?.let {
			if (!it.isFinished) {
				endRegister("abort")
				setTransactionError(errorType, errorText)
				SentryHub.cancelTimeout(this)
				SentryLogin.active()?.sipDone(super.span as? ITransaction, SpanStatus.UNKNOWN)
			}
		}
	}

	fun done() {
		// Closes the attempt before the checks, so it is finished even when the transaction ends
		// as UNKNOWN or error.
		endRegister("done")
		isLimitExceeded(true) {
			SentryHub.cancelTimeout(this)
			SentryLogin.active()?.sipDone(super.span as? ITransaction, SpanStatus.OK)
		}
	}

	companion object {

		private const val TAG = "SentrySipRegister"

		private const val FAIL_TIMEOUT = 120 // s
		private const val FAIL_TIMEOUT_NAME = "Timeout (120)"
		private const val SUCCESS_TIMEOUT = 10 // s
		private const val SUCCESS_TIMEOUT_NAME = "Timeout (10)"
		private const val SPAN_LIMIT = 50 // max spans in a transaction

		/**
		 * Yields the stored instance only while its transaction is unfinished.
		 */
		fun active() = (SentryHub.getAction(defaultId(SentrySipRegister::class)) as SentrySipRegister?)
			?.let {
				if ((it.span as? ITransaction)?.isFinished == false) it else null
			}

		fun new(): SentrySipRegister {
			val result = SentrySipRegister()
			result.start()
			// Watchdog delay in milliseconds: 1000 * 120 = 120000.
			SentryHub.setTimeout(result, 1000L * FAIL_TIMEOUT, FAIL_TIMEOUT_NAME)
			return result
		}

		fun start(hasConnection: Boolean, config: AppSettings.ConnectionConfig) {
			// Does nothing without an active instance, so new() must run first.
			active()?.let {
				it.addNetworkStateChange(hasConnection, "")
				it.addSipConfigChange(config)
				it.recovery()
			}
		}

	}

}
