/*
 * Serializable user account model that bundles the contact card, status, balance, storage and fax
 * limits, and permissions.
 */
package ellevio.api

import kotlinx.serialization.Serializable
import ellevio.messenger.UserPermissions

/**
 * Each property defaults to null, so decoding accepts input that omits any key and leaves that
 * property null.
 */
@Serializable
class JsonUser(
    val vcard: JsonVcard? = null,
    val productId: String? = null,
    val status: JsonStatus? = null,
    val balance: JsonBalance? = null,
    val missedCallsCount: Int? = null,
    val diskSpaceLimit: Long? = null,
    val maxFileSize: Long? = null,
    val faxSpaceLimit: Long? = null,
    val maxFaxSize: Long? = null,
    val maxBpmFileSize: Long? = null,
    val maxFolderCount: Int? = null,
    val permissions: UserPermissions? = null,
)
