/*
 * Serializable holder of optional company contact details; every field defaults to null.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable

/**
 * The null defaults let kotlinx decoding accept input that omits any of these keys.
 */
@Serializable
class CompanyInfo(
    val name: String? = null,
    val fullname: String? = null,
    val email: String? = null,
    val fax: String? = null,
    val address: String? = null,
)
