/*
 * Builds the notification settings page: a switch for the full-screen incoming-call activity, then
 * one reference row per notification type that shows its current tone and opens the editor
 * activity. Each row is added to options as it is built. On every resume, update maps each
 * option's title resource back to a NotificationType and rewrites its summary, so tones changed in
 * the editor appear on return. Chat-related rows are built only when the profile grants chat
 * access. Turning the switch on prompts for overlay and full-screen-intent permissions, and back
 * saves and closes the details pane.
 */
package com.pelmebex.talker.settings.details

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.view.children

import com.pelmebex.talker.R
import com.pelmebex.talker.settings.MasterDetailSettings
import com.pelmebex.talker.settings.details.editors.NotificationActivity
import com.pelmebex.talker.settings.details.editors.formatNotificationTone

import ellevio.messenger.Profile
import ellevio.notifications.NotificationType
import ellevio.singletons.FullScreenIntentPermissionDialog
import ellevio.singletons.OverlayPermissionDialog
import ellevio.singletons.Permissions
import ellevio.ui.dialogs.ServiceDialog
import ellevio.ui.dsl.BaseOption
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.reference
import ellevio.ui.dsl.separator
import ellevio.ui.dsl.switch
import ellevio.utils.dpToPx
import ellevio.utils.OnBackPressedListener

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class NotificationsFragment : SettingsPage(), OnBackPressedListener {
    override val titleResId: Int = R.string.settings_notifications

    /**
     * Resolved from Injekt when the fragment is constructed; only its chat-access permission is
     * read, once per inflate.
     */
    private val profile: Profile = Injekt.get()

    override fun inflateSettings(parent: ViewGroup) = with(parent) {
        val notifications = settings.notifications
        // Read once while building the rows, so a later permission change does not add or remove
        // chat rows until the page is inflated again.
        val canAccessChat = profile.permissions.chatAccess

        separator {
            titleResource = R.string.settings_notify_incoming_title
            type = SeparatorOption.Type.NoSpacing
        }

        // The switch also goes into options, but update leaves it alone unless its title resource
        // maps to a NotificationType.
        options.add(switch {
            titleResource = R.string.settings_notify_incoming_old
            summaryResource = R.string.settings_notify_incoming_old_description
            state = notifications.useFullscreenActivity
            dividerVisible = true
        }.onChanged {
            notifications.useFullscreenActivity = it
            // Permissions are checked only when the option is turned on; turning it off changes
            // just the stored flag.
            if (it) checkOverlay()
        })
        // Queued on the view's message queue, so the check runs after inflation finishes; if the
        // option is already on, opening the page asks again for any missing permission.
        post {
            if (notifications.useFullscreenActivity) checkOverlay()
        }

        separator {
            titleResource = R.string.settings_notify_push
            type = SeparatorOption.Type.Middle
        }

        // Registered in options so update can refresh the summary. The editor gets only the title
        // resource under "titleResource", and update finds the type from that same value, so each
        // type's nameResId must stay distinct.
        reference {
            options.add(this)
            titleResource = NotificationType.N01_INCOMING_CALL.nameResId
            summary = NotificationType.N01_INCOMING_CALL.formatNotificationTone(requireContext(), notifications)
            dividerHasPadding = false
            onClicked {
                context.startActivity(Intent(context, NotificationActivity::class.java)
                        .putExtra("titleResource", titleResource)
                )
            }
            dividerVisible = true
        }

        reference {
            options.add(this)
            titleResource = NotificationType.N015_INVITE_VKS.nameResId
            summary = NotificationType.N015_INVITE_VKS.formatNotificationTone(requireContext(), notifications)
            dividerHasPadding = false
            onClicked {
                context.startActivity(Intent(context, NotificationActivity::class.java)
                        .putExtra("titleResource", titleResource)
                )
            }
            dividerVisible = true
        }

        reference {
            options.add(this)
            titleResource = NotificationType.N014_REMINDER.nameResId
            summary = NotificationType.N014_REMINDER.formatNotificationTone(requireContext(), notifications)
            dividerHasPadding = false
            onClicked {
                context.startActivity(Intent(context, NotificationActivity::class.java)
                    .putExtra("titleResource", titleResource)
                )
            }
            dividerVisible = true
        }

        // The private, group and channel rows are built only with chat access.
        if (canAccessChat) {
            reference {
                options.add(this)
                titleResource = NotificationType.N06_PRIVATE.nameResId
                summary = NotificationType.N06_PRIVATE.formatNotificationTone(requireContext(), notifications)
                dividerHasPadding = false
                onClicked {
                    context.startActivity(Intent(context, NotificationActivity::class.java)
                        .putExtra("titleResource", titleResource)
                    )
                }
                dividerVisible = true
            }

            reference {
                options.add(this)
                titleResource = NotificationType.N07_GROUP.nameResId
                summary = NotificationType.N07_GROUP.formatNotificationTone(requireContext(), notifications)
                dividerHasPadding = false
                onClicked {
                    context.startActivity(Intent(context, NotificationActivity::class.java)
                        .putExtra("titleResource", titleResource)
                    )
                }
                dividerVisible = true
            }

            reference {
                options.add(this)
                titleResource = NotificationType.N08_CHANNEL.nameResId
                summary = NotificationType.N08_CHANNEL.formatNotificationTone(requireContext(), notifications)
                dividerHasPadding = false
                onClicked {
                    context.startActivity(Intent(context, NotificationActivity::class.java)
                        .putExtra("titleResource", titleResource)
                    )
                }
                dividerVisible = true
            }
        }

        reference {
            options.add(this)
            titleResource = NotificationType.N09_WEBCHAT.nameResId
            summary = NotificationType.N09_WEBCHAT.formatNotificationTone(requireContext(), notifications)
            dividerHasPadding = false
            onClicked {
                context.startActivity(Intent(context, NotificationActivity::class.java)
                    .putExtra("titleResource", titleResource)
                )
            }
            dividerVisible = true
        }

        reference {
            options.add(this)
            titleResource = NotificationType.N10_MY_WEBCHAT.nameResId
            summary = NotificationType.N10_MY_WEBCHAT.formatNotificationTone(requireContext(), notifications)
            dividerHasPadding = false
            onClicked {
                context.startActivity(Intent(context, NotificationActivity::class.java)
                    .putExtra("titleResource", titleResource)
                )
            }
            dividerVisible = true
        }

        reference {
            options.add(this)
            titleResource = NotificationType.N16_BPM_TICKET_UPDATE.nameResId
            summary = NotificationType.N16_BPM_TICKET_UPDATE.formatNotificationTone(requireContext(), notifications)
            dividerHasPadding = false
            onClicked {
                context.startActivity(Intent(context, NotificationActivity::class.java)
                    .putExtra("titleResource", titleResource)
                )
            }
            dividerVisible = true
        }

        // The system row is likewise built only with chat access, so update never refreshes it
        // otherwise.
        if (canAccessChat) {
            reference {
                options.add(this)
                titleResource = NotificationType.N11_SYSTEM.nameResId
                summary = NotificationType.N11_SYSTEM.formatNotificationTone(requireContext(), notifications)
                dividerHasPadding = false
                onClicked {
                    context.startActivity(Intent(context, NotificationActivity::class.java)
                        .putExtra("titleResource", titleResource)
                    )
                }
                dividerVisible = true
            }
        }

        separator {
            this.type = SeparatorOption.Type.Last
        }.apply {
            // Shrink the spacer of the closing separator to 12dp
            if (childCount == 1) {
                (children.firstOrNull { it is LinearLayout } as? LinearLayout)?.run {
                    // Only the first FrameLayout inside the first LinearLayout is resized; if
                    // either is missing, the separator keeps its default spacing.
                    val second = children.firstOrNull { it is FrameLayout }
                    second?.run {
                        layoutParams?.let {
                            // The dp value is converted to pixels and truncated; for example, at
                            // density 2.0 this gives 24 px.
                            it.height = 12f.dpToPx().toInt()
                            // Assigning the params back makes the view request a new layout;
                            // changing the height field alone would not.
                            layoutParams = it
                        }
                    }
                }
            }
        }

        // Makes the with block evaluate to Unit rather than to the last separator expression.
        Unit
    }

    /**
     * Holds every option in the order it was built, the switch included; update walks this list.
     */
    private val options = mutableListOf<BaseOption>()

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from NotificationActivity, so summaries show
        // the tones just saved.
        update()
    }

    /**
     * Always reports the back press as handled. If the host is not MasterDetailSettings, nothing
     * is saved or closed. Otherwise settings are saved before the details pane closes.
     */
    override fun onBackPressed(toolbarAction: Boolean): Boolean {
        (activity as? MasterDetailSettings)?.apply {
            saveSettings(true)
            closeDetails()
        }
        return true
    }

    private fun checkOverlay() {
        // Does nothing when the fragment is not attached to a context.
        context?.run {
            // Both checks run independently, so up to two ServiceDialog activities can start one
            // after the other. NEW_TASK is set because the launch goes through a plain Context.
            if (!Settings.canDrawOverlays(this)) {
                startActivity(
                        Intent(this, ServiceDialog::class.java)
                                .putExtra("arg1", OverlayPermissionDialog::class.java)
                                .putExtra("arg2", Bundle())
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            // The full-screen-intent check runs even when the overlay permission is already
            // granted.
            if (!Permissions.hasFullScreenIntent(this)) {
                startActivity(
                        Intent(this, ServiceDialog::class.java)
                                .putExtra("arg1", FullScreenIntentPermissionDialog::class.java)
                                .putExtra("arg2", Bundle())
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    private fun update() {
        options.forEach { option ->
            val type = NotificationType.fromName(option.titleResource)
            type?.run {
                // The tone is read from settings.notifications at this moment, not from the copy
                // captured during inflate.
                option.summary = formatNotificationTone(requireContext(), settings.notifications)
            }
        }
    }
}
