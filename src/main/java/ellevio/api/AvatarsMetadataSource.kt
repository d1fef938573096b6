/*
 * Answers per-account lookups: known or not, full name, avatar URL for a size.
 */
package ellevio.api

import ellevio.messenger.AvatarSize
import ellevio.messenger.FullName

interface AvatarsMetadataSource {
    fun isKnownAccount(account: String) : Boolean
    fun nameForAccount(account: String) : FullName?
    fun urlForAccount(account: String, size: AvatarSize) : String?
}
