/*
 * Clears cached avatars after an offline avatar-updated event. The event supplies the contact id
 * and the old URI, and the optionally supplied contact supplies the new URI.
 */
package ellevio.api

import ellevio.messenger.PersonalContact

internal class OfflineAvatarInvalidator(
    private val event: OfflineEvents.PersonalContactAvatarUpdated,
    private val messenger: MessengerImpl
) : (PersonalContact?) -> Unit {

    override fun invoke(contact: PersonalContact?) {
        val id = event.contactId
        val oldUri = event.avatarId.toPersonalAvatarUri()
        // With a null contact or a null avatarUri, the new URI equals the old one.
        val newUri = contact?.avatarUri ?: oldUri
        messenger.avatars.invalidateCached(
            id,
            oldUri,
            newUri
        )
    }
}
