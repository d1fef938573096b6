/*
 * Maps numeric auth API result codes to exceptions, turning two insufficient-funds codes into
 * InsufficientFunds and passing every other code to the inherited MangoApiErrors mapping. For code
 * 1102 the JSON response body decides the outcome.
 */
package ellevio.mango.Auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import ellevio.mango.MangoApiErrors
import ellevio.serialization.json
import ellevio.singletons.Log

object AuthErrors : MangoApiErrors() {

	private const val INSUFFICIENT_FUNDS = 1102
	private const val INSUFFICIENT_FUNDS2 = 1119

	class InsufficientFunds(result: Int, responseText: String? = null) :
		MangoApiErrors.MangoError(result, responseText)

	override fun toApiError(apiResult: Int, httpStatus: Int, responseText: String?): Throwable =
		when (apiResult) {
			// Mapped to InsufficientFunds only when the response body carries InsufficientFunds == false
			INSUFFICIENT_FUNDS ->
				if (responseText?.takeIf { it.isNotEmpty() }?.let {
						(try {
							// A missing key, a null body, an empty body or a parse error all give
							// a value other than false, so the code falls back to
							// super.toApiError.
							json.decodeFromString<CheckParams?>(it)?.checkParams?.insufficientFunds
						} catch (e: Exception) {
							Log.w(CheckParams::class.java.name, e.message, e)
							null
						}) == false
					} == true)
					InsufficientFunds(apiResult, responseText ?: "")
				else
					super.toApiError(apiResult, httpStatus, responseText)

			/**
			 * Code 1119 maps directly, without checking the body.
			 */
			INSUFFICIENT_FUNDS2 ->
				InsufficientFunds(apiResult, responseText ?: "")

			else ->
				super.toApiError(apiResult, httpStatus, responseText)
		}

	/**
	 * Matches a body such as {"checkParams":{"InsufficientFunds":false}}, which yields
	 * insufficientFunds == false.
	 */
	@Serializable
	private class CheckParams(val checkParams: Params? = null) {
		@Serializable
		class Params(
			@SerialName("InsufficientFunds")
			val insufficientFunds: Boolean? = null
		)
	}
}
