/*
 * Turns a SIP contact header value into a CallContact holding the raw URI, the extracted number,
 * an optional quoted display name and a display-formatted number, and passes the number to the
 * AggregatedBook lookup.
 */
package ellevio.messenger

import ellevio.utils.somethingToDisplayNumber

data class CallContact(
    val abonentId: String,
    val number: String,
    val displayName: String?,
    val formattedNumber: String
) {
    companion object {
        fun fromSip(numberResolver: AggregatedBook, contactUri: String, callContextId: Long?): CallContact {
            // Получаем номер телефона из SIP URI.
            val number = contactUri.substringAfter('<').substringBefore('>').substringAfter(':').substringBefore(";")

            val formattedNumber = number.somethingToDisplayNumber()
            numberResolver.find(number, callContextId, AggregatedContact.defaultBy(number), false)
            val displayName = getSipUriDisplayName(contactUri)

            return CallContact(contactUri, number, displayName, formattedNumber)
        }

        // Отображаемое имя из SIP URI: "Имя" <sip:номер@домен> -> Имя; без имени null.
        private fun getSipUriDisplayName(contactUri: String): String? =
            contactUri.substringBefore('<', "").trim().trim('"').takeIf { it.isNotEmpty() }
    }
}
