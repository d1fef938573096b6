/*
 * Turns authentication-related API status codes into typed AuthApiException subclasses, and hands
 * any other code to the MangoExceptionProvider base mapping. The check override only forwards to
 * the base class, while fromApi does the mapping. For AUTH_2FA_REQUIRED the response body is
 * decoded into AuthWith2FA and reduced to a SecondFactor holding the token, a deadline, a contact
 * hint and the code length. For INSUFFICIENT_FUNDS the body's checkParams flag decides between the
 * specific exception and the default mapping. Both branches decode with the shared Json instance
 * from getJson.
 */
package ellevio.errors

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import ellevio.config.BuildType
import ellevio.serialization.getJson
import ellevio.singletons.Log
import ellevio.utils.takeIfNotEmpty

object AuthExceptionProvider : MangoExceptionProvider() {

    /**
     * Public, unlike most codes here; in fromApi it shares the Empty2FA branch with
     * EMPTY_PASS_NO2FA.
     */
    const val PASS_TTL_NO2FA = 1141

    private const val SIP_AUTH_FORBIDDEN = 1139

    private const val SSO_NO_SESSION = 1127
    private const val SSO_TOKEN_IN_PROGRESS = 1128
    private const val SSO_SESSION_CLOSED = 1129
    private const val SSO_UNKNOWN_IDP_RESPONSE = 1130
    private const val SSO_FORBIDDEN = 1138
    /**
     * Public, and unlike the other IdP parameter codes it maps to ForbiddenAuth rather than
     * ValidationError.
     */
    const val SSO_IDP_PARAM_ERROR5 = 1135

    private const val SSO_IDP_PARAM_ERROR1 = 1131
    private const val SSO_IDP_PARAM_ERROR2 = 1132
    private const val SSO_IDP_PARAM_ERROR3 = 1133
    private const val SSO_IDP_PARAM_ERROR4 = 1134
    private const val SSO_IDP_PARAM_ERROR6 = 1136
    private const val SSO_IDP_PARAM_ERROR7 = 1137

    private const val PASS_TTL_NEW = 1140
    private const val EMPTY_PASS_NEW = 1122
    private const val EMPTY_PASS_NO2FA = 1123
    private const val FORBIDDEN_IP = 1124
    private const val EMPTY_2FA_FIELDS = 1125

    private const val AUTH_2FA_REQUIRED = 1120

    private const val INSUFFICIENT_FUNDS = 1102
    private const val INSUFFICIENT_FUNDS2 = 1119

    private const val RESET_PASS_TOO_SHORT = 3108
    private const val RESET_PASS_TOO_LONG = 3109
    private const val RESET_PASS_MANDATORY = 3120
    private const val RESET_PASS_MANDATORY2 = 3132
    private const val RESET_PASS_ERROR = 3130
    private const val RESET_PASS_PROHIBITED = 3131
    private const val RESET_PASS_IN_RECENT = 3133
    private const val RESET_PASS_IN_BLACKLIST = 3134

    @Throws(
        AuthApiException::class,
        MangoApiException::class,
        ApiException::class,
        NetworkException::class,
        AppException::class
    )
    override fun check(
        httpStatus: Int,
        responseBody: String,
        apiStatusCode: Int?,
        apiStatus: String?
    ) {
        super.check(httpStatus, responseBody, apiStatusCode, apiStatus)
    }

    @Throws(NetworkException.MalformedResponse::class)
    override fun fromApi(httpStatus: Int, responseBody: String, apiStatusCode: Int, apiStatus: String?): AppException? {

        // Each branch passes the received code and status text into the exception, so codes that
        // share a branch can still be told apart later.
        return when (apiStatusCode) {
            RESET_PASS_MANDATORY -> AuthApiException.PasswordValidationError.Mandatory(apiStatusCode, apiStatus)

            RESET_PASS_TOO_SHORT -> AuthApiException.PasswordValidationError.TooShort(apiStatusCode, apiStatus)

            RESET_PASS_TOO_LONG -> AuthApiException.PasswordValidationError.TooLong(apiStatusCode, apiStatus)

            // Both codes collapse into Unknown; only the stored apiStatusCode tells them apart.
            RESET_PASS_ERROR, RESET_PASS_MANDATORY2 -> AuthApiException.PasswordValidationError.Unknown(apiStatusCode, apiStatus)

            RESET_PASS_PROHIBITED -> AuthApiException.PasswordValidationError.Prohibited(apiStatusCode, apiStatus)

            RESET_PASS_IN_RECENT -> AuthApiException.PasswordValidationError.InRecent(apiStatusCode, apiStatus)

            RESET_PASS_IN_BLACKLIST -> AuthApiException.PasswordValidationError.InBlacklist(apiStatusCode, apiStatus)

            PASS_TTL_NEW -> AuthApiException.PasswordTTL.ExpiredPass(apiStatusCode, apiStatus)

            EMPTY_PASS_NEW -> AuthApiException.PasswordTTL.EmptyPass(apiStatusCode, apiStatus)

            PASS_TTL_NO2FA, EMPTY_PASS_NO2FA -> AuthApiException.PasswordTTL.Empty2FA(apiStatusCode, apiStatus)

            FORBIDDEN_IP -> AuthApiException.ForbiddenIP(apiStatusCode, apiStatus)

            SIP_AUTH_FORBIDDEN -> AuthApiException.ForbiddenSipAuth(apiStatusCode, apiStatus)

            EMPTY_2FA_FIELDS -> AuthApiException.SecondFactorException.EmptyFields(apiStatusCode, apiStatus)

            // Unlike the other branches, this one needs the body: a valid body yields Required
            // with a SecondFactor, and a bad one throws instead of returning.
            AUTH_2FA_REQUIRED -> {
                val json = getJson()
                // An empty body, a decode failure or a literal JSON null body all give null, which
                // the elvis below turns into MalformedResponse; decode failures are logged first.
                val parsed = (if (responseBody.isNotEmpty()) {
                    try {
                        json.decodeFromString(AuthWith2FA.serializer().nullable, responseBody)
                    } catch (e: Exception) {
                        Log.w(AuthWith2FA::class.java.name, e)
                        BuildType.devFeatures.logs.showValidationExceptions
                        null
                    }
                } else null)
                    ?: throw NetworkException.MalformedResponse(
                        message = "Ответ сервера не соответствует схеме ${AuthWith2FA::class.java.simpleName}",
                        responseBody = responseBody
                    )
                // A body that parses but has a missing or empty token is treated as malformed too.
                val fa = parsed.toSecondFactor() ?: throw NetworkException.MalformedResponse(
                    message = "Ответ сервера не соответствует схеме ${AuthWith2FA::class.java.simpleName}",
                    responseBody = responseBody
                )

                // A valid token with no usable email or sms text is reported as EmptyFields under
                // EMPTY_2FA_FIELDS, not under the received AUTH_2FA_REQUIRED code.
                if (fa.hint.isEmpty())
                    AuthApiException.SecondFactorException.EmptyFields(EMPTY_2FA_FIELDS, apiStatus)
                else
                    AuthApiException.SecondFactorException.Required(apiStatusCode, apiStatus, fa)
            }

            SSO_NO_SESSION -> AuthApiException.SsoError.SessionNotFound(apiStatusCode, apiStatus)

            SSO_TOKEN_IN_PROGRESS -> AuthApiException.SsoError.TokenInProgress(apiStatusCode, apiStatus)

            SSO_UNKNOWN_IDP_RESPONSE -> AuthApiException.SsoError.UnknownIdP(apiStatusCode, apiStatus)

            SSO_SESSION_CLOSED -> AuthApiException.SsoError.SessionClosed(apiStatusCode, apiStatus)

            SSO_FORBIDDEN, SSO_IDP_PARAM_ERROR5 -> AuthApiException.SsoError.ForbiddenAuth(apiStatusCode, apiStatus)

            SSO_IDP_PARAM_ERROR1, SSO_IDP_PARAM_ERROR2, SSO_IDP_PARAM_ERROR3,
            SSO_IDP_PARAM_ERROR4, SSO_IDP_PARAM_ERROR6, SSO_IDP_PARAM_ERROR7 -> AuthApiException.SsoError.ValidationError(apiStatusCode, apiStatus)

            // Maps unconditionally, without reading the body as the INSUFFICIENT_FUNDS branch
            // does.
            INSUFFICIENT_FUNDS2 -> AuthApiException.InsufficientFunds(apiStatusCode, apiStatus)

            INSUFFICIENT_FUNDS -> {
                val json = getJson()
                // Unlike the 2FA branch, a decode failure here is only logged and treated like an
                // absent body, so nothing is thrown.
                val params = if (responseBody.isNotEmpty()) {
                    try {
                        json.decodeFromString(CheckParams.serializer().nullable, responseBody)
                    } catch (e: Exception) {
                        Log.w(CheckParams::class.java.name, e)
                        BuildType.devFeatures.logs.showValidationExceptions
                        null
                    }
                } else null
                //нехватка средств только при явном InsufficientFunds = false, иначе обработка по умолчанию
                val hasFunds = params?.checkParams?.InsufficientFunds ?: true

                // For example, {"checkParams":{"InsufficientFunds":false}} gives hasFunds false
                // and the InsufficientFunds exception; a missing key, null value or unparsable
                // body gives true and the base mapping.
                if (!hasFunds)
                    AuthApiException.InsufficientFunds(apiStatusCode, apiStatus)
                else
                    super.fromApi(httpStatus, responseBody, apiStatusCode, apiStatus)
            }

            else -> super.fromApi(httpStatus, responseBody, apiStatusCode, apiStatus)
        }

    }

    /**
     * Property names follow the JSON keys, including code_length. Every field defaults to null so
     * absent keys still decode, and email and sms are JsonElement so each may arrive as a string
     * or an array.
     */
    @Serializable
    class AuthWith2FA(
        val timegate: Int? = null,
        val token: String? = null,

        val code_length: Int? = null,
        val email: JsonElement? = null,
        val sms: JsonElement? = null
    ) {
        /**
         * Returns null when the token is null or empty, which fromApi reports as
         * MalformedResponse.
         */
        fun toSecondFactor(): SecondFactor? {
            if (token.isNullOrEmpty())
                return null

            // For an array, null, empty or non-primitive elements are dropped and the rest joined
            // with ", ", so ["a", null, ""] gives "a"; a JSON null, an object or an absent field
            // gives "".
            val emailString = when (email) {
                is JsonArray -> email.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content?.takeIfNotEmpty() }.joinToString()
                is JsonPrimitive -> if (email !is JsonNull) email.content else ""
                else -> ""
            }

            // Follows the same rules as the email conversion above.
            val smsString = when (sms) {
                is JsonArray -> sms.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content?.takeIfNotEmpty() }.joinToString()
                is JsonPrimitive -> if (sms !is JsonNull) sms.content else ""
                else -> ""
            }

            // With timegate absent, elapsed is now plus 300 × 1000 ms. The hint joins the
            // non-empty email and sms strings with ", ", so it is empty only when both are, and
            // codeLength defaults to 6.
            return SecondFactor(
                token = token,
                elapsed = System.currentTimeMillis() + 1_000 * (timegate ?: 300),
                hint = listOf(emailString, smsString).mapNotNull { it.takeIfNotEmpty() }.joinToString(),
                codeLength = code_length ?: 6
            )
        }
    }

    /**
     * Only the INSUFFICIENT_FUNDS branch decodes this; the capitalised InsufficientFunds property
     * matches the JSON key.
     */
    @Serializable
    private class CheckParams(
        val checkParams: Params? = null
    ) {
        @Serializable
        class Params(
            val InsufficientFunds: Boolean? = null
        )
    }

    /**
     * Not serializable. toSecondFactor sets elapsed to an absolute epoch time in milliseconds
     * taken from System.currentTimeMillis, not a duration.
     */
    class SecondFactor(
        val token: String,
        //время завершения
        val elapsed: Long,
        val hint: String,
        val codeLength: Int
    )
}
