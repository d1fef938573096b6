/*
 * Ties an account's avatar type, size and name to a reassignable URI.
 */
package ellevio.api

import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.FullName

internal open class BaseAvatarBinding(val account: String, val type: AvatarType, val size: AvatarSize, var uri: String, val name: FullName)
