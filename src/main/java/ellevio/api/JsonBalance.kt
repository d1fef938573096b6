package ellevio.api

import kotlinx.serialization.Serializable

/**
 * Both fields may be absent; a missing currency decodes as "RUB", a missing value as null.
 */
@Serializable
class JsonBalance(

    /**
     * Баланс
     */
    val value: Double? = null,

    /**
     * Валюта, по умолчанию RUB
     */
    val currency: String? = "RUB",
)
