/*
 * Invalidates cached avatars for an account when a vCard change could alter the avatar shown,
 * passing both the new and old avatar URIs.
 */
package ellevio.api

import ellevio.messenger.Avatars
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage

class VcardAvatarsListener(val avatars: Avatars): VcardStorage.Listener {

    override fun onVcardChanged(account: String, oldVcard: Vcard, newVcard: Vcard) {
        val typeChanged: Boolean = oldVcard.type != newVcard.type
        // A display-name change only counts when the new vCard has no avatar URI; any non-empty
        // new avatar URI triggers invalidation regardless.
        val displayNameChanged: Boolean = oldVcard.displayName != newVcard.displayName && newVcard.avatarUri.isEmpty()
        val remove: Boolean = newVcard.avatarUri.isNotEmpty()
        if (typeChanged || displayNameChanged || remove) {
            avatars.invalidateCached(account, newVcard.avatarUri, oldVcard.avatarUri)
        }
    }
}
