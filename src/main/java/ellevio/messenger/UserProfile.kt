/*
 * Contract for editing the current user's profile: call settings, name and avatar, personal and
 * roster contacts, outgoing lines per account, and the push token for a service.
 */
package ellevio.messenger

import android.net.Uri

interface UserProfile {

    fun checkSrtpIsEnabled()

    val outgoingLines: OutgoingLines

    fun saveCallSettings(callsSettings: CallSettings)

    fun changeName(name: FullName)

    fun changeAvatar(photo: Uri)

    fun removeAvatar()

    fun savePersonalContact(contact: PersonalContact, avatar: Uri?)

    fun removePersonalContact(account: String)

    fun editRosterContact(account: String, pinned: Boolean)

    fun saveOutgoingLine(account: String, outgoingLine: String): Int

    fun updatePushToken(service: String, appId: String, token: String)
}
