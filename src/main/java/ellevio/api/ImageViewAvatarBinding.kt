/*
 * Extends BaseAvatarBinding with the target ImageView and a default resource id, and passes the
 * remaining constructor parameters straight to the base class.
 */
package ellevio.api

import android.widget.ImageView
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.FullName

internal class ImageViewAvatarBinding(
    account: String,
    type: AvatarType,
    size: AvatarSize,
    val imageView: ImageView,
    uri: String,
    name: FullName,
    val defaultResourceId: Int
) : BaseAvatarBinding(account, type, size, uri, name)
