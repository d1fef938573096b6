/*
 * Picks the placeholder avatar an ImageView shows for a contact, a conversation or support
 * tickets. Contacts go through ordered special cases (service accounts, deleted or empty accounts,
 * the own account, phone-number names, an explicit resource) before a letter avatar is built;
 * other types get a fixed icon. A MaterialAvatarView gets generated avatars through
 * configureDefaultAvatar, while a plain ImageView gets a resource or a drawable as its image.
 */
@file:JvmName("MaterialAvatarViewKt")

package ellevio.ui.avatar

import android.widget.ImageView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

import com.pelmebex.talker.R

import ellevio.api.myAccount
import ellevio.messenger.AvatarType
import ellevio.messenger.FullName
import ellevio.messenger.myAccountDomain
import ellevio.utils.isPhoneNumber

/**
 * -1 means no resource was given; -2 also gives none, but it lets the own account or a name
 * without letters still get a letter avatar.
 */
fun ImageView.withDefaultAvatar(type: AvatarType, account: String, name: FullName, @DrawableRes defaultResourceId: Int = -1) {
    var resource: Int
    @ColorInt var color: Int = MaterialAvatar.colorForAccount(account)
    val avatarFrame = this as? MaterialAvatarView
    when (type) {
        AvatarType.CONTACT,
        AvatarType.DELETED -> {
            val letters: String = MaterialAvatar.lettersForName(name)
            if (account == "mango@telecom.service") {
                // Each early branch clears the generated avatar, which the view would otherwise
                // draw again once no image is set.
                avatarFrame?.clearDefaultAvatar()
                // Do not use defaultResourceId here
                setImageResource(R.drawable.notification_logo)
                return
            } else if (account == "mango@telecom.favorite.service") {
                avatarFrame?.clearDefaultAvatar()
                // Do not use defaultResourceId here
                setImageResource(R.drawable.favorites_default_avatar)
                return
            } else if (type == AvatarType.DELETED || account.isEmpty()) {
                avatarFrame?.clearDefaultAvatar()
                setImageResource(R.drawable.chat_avatar_default)
                return
            } else if ((letters.isEmpty() || account == myAccount) && defaultResourceId != -2) {
                avatarFrame?.clearDefaultAvatar()
                // Do not return fake avatar of current user.
                // -2 means that fake avatar allowed.
                if (defaultResourceId != -1) {
                    setImageResource(defaultResourceId)
                    return
                } else {
                    setImageResource(R.drawable.chat_avatar_default)
                    return
                }
            } else if (
                    name.lastName == null &&
                    (account.isEmpty() || "@" + account.substringAfter("@") != myAccountDomain) &&
                    isPhoneNumber(name.firstName)) {
                // Taken when there is no last name, the first name passes isPhoneNumber and the
                // account's domain part differs from myAccountDomain.
                avatarFrame?.clearDefaultAvatar()
                setImageResource(R.drawable.chat_avatar_default)
                return
            }
            if (defaultResourceId != -1 && defaultResourceId != -2) {
                avatarFrame?.clearDefaultAvatar()
                setImageResource(defaultResourceId)
                return
            }
            // Letter avatar built from the name
            if (avatarFrame != null) {
                // Cleared first because the view draws its generated avatar only when no image
                // drawable is set.
                avatarFrame.setImageDrawable(null)
                avatarFrame.configureDefaultAvatar(letters, color)
            } else {
                setImageDrawable(MaterialAvatarDrawable(letters, null, color))
            }
            return
        }
        AvatarType.GROUP -> resource = R.drawable.create_chat_default_avatar
        AvatarType.CHANNEL -> resource = R.drawable.default_avatar_channels
        AvatarType.ROOM -> resource = R.drawable.conference_default_avatar
        AvatarType.WEBCHAT -> {
            resource = R.drawable.chat_avatar_transparent
            // Uses the anonymous palette instead of the account palette.
            color = MaterialAvatar.colorForAnonymAccount(account)
        }
        AvatarType.VKS -> resource = R.drawable.create_chat_default_avatar_grey
    }
    if (avatarFrame != null) {
        avatarFrame.setImageDrawable(null)
        avatarFrame.configureDefaultAvatar(color, resource)
    } else {
        // A plain ImageView gets only the icon; the color goes unused.
        setImageResource(resource)
    }
}

/**
 * Leaves any current image in place, so this icon avatar shows only while the view has no image.
 */
fun MaterialAvatarView.withDefaultSupportTicketsAvatar(account: String) {
    configureDefaultAvatar(
            MaterialAvatar.colorForAccount(account),
            R.drawable.default_tickets_avatar)
}
