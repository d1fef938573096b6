/*
 * An avatar binding that also carries two callbacks: one takes an account string and an optional
 * bitmap, the other only the account.
 */
package ellevio.api

import android.graphics.Bitmap
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.FullName

internal class CallbackAvatarBinding(account: String, type: AvatarType, size: AvatarSize, val updateBlock: (String, Bitmap?) -> Unit, val updateDefault: (account: String) -> Unit,
                                     url: String, name: FullName): BaseAvatarBinding(account, type, size, url, name)
