/*
 * Clears cached avatars for a saved personal contact, keyed by its account. It passes the saved
 * avatar URI as the old URI and the supplied contact's URI as the new one.
 */
package ellevio.api

import ellevio.messenger.PersonalContact

internal class PersonalSavedAvatarInvalidator(
    private val savedContact: PersonalContact,
    private val messenger: MessengerImpl
) : (PersonalContact?) -> Unit {

    override fun invoke(contact: PersonalContact?) {
        val id = savedContact.account
        val oldUri = savedContact.avatarUri
        // A null contact or a null avatarUri makes the new URI the same as the old one.
        val newUri = contact?.avatarUri ?: oldUri
        messenger.avatars.invalidateCached(
            id,
            oldUri,
            newUri
        )
    }
}
