/*
 * Fills toast views from ParticipantToast tags, ignoring toasts with other tags: it formats the
 * event string with the participant name, picks a background color by event, and keeps the avatar
 * binding handle on the tag so it can be released later.
 */
package com.pelmebex.talker.main.details.videocalls

import android.content.Context
import com.pelmebex.talker.R
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars

class ParticipantToastDelegate(
    private val context: Context,
    private val avatars: Avatars
) : ToastStackView.Delegate {
    override fun bindToast(toast: ToastStackItem) {
        val tag = toast.tag
        if (tag !is ParticipantToast) return

        toast.title.text = context.getString(tag.eventResId, tag.name.toString())

        toast.colorRes = when (tag.eventResId) {
            R.string.videocall_recording_stop_notice -> R.color.videocall_notice_record_stop_background
            R.string.videocall_unreachable_notice -> R.color.videocall_notice_unreachable_background
            else -> R.color.videocall_notice_join_background
        }

        // Rebinding reuses the same tag, so the previous avatar binding is released before a new
        // one is made.
        if (tag.avatarBinding != -1L) {
            avatars.unbindAvatar(tag.avatarBinding)
        }
        tag.avatarBinding = avatars.bindAvatarToView(
            tag.account.avatarAccount, AvatarType.CONTACT,
            AvatarSize.ROSTER_LIST, toast.image, tag.avatarUri.orEmpty(), tag.name,
            -2
        )
    }

    override fun unbindToast(toast: ToastStackItem) {
        val tag = toast.tag
        if (tag !is ParticipantToast) return

        val binding = tag.avatarBinding
        // Resetting to -1 keeps a later bind or unbind from releasing the same handle twice.
        if (binding != -1L) {
            avatars.unbindAvatar(binding)
            tag.avatarBinding = -1L
        }
    }
}
