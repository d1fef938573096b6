/*
 * Maps messenger status values to display resources: localized text, avatar overlay drawables or
 * their resource ids, and profile string and icon ids. Each mapper switches on StatusType. Offline
 * falls back to null, 0, or the online resources, depending on the mapper.
 */
package ellevio.ui.helpers

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import ellevio.messenger.Status
import ellevio.messenger.StatusType
import ellevio.singletons.Clock

fun Status.toLocalizedString(): String {
    // This when has no else branch, so adding a StatusType value requires a new case here.
    val id = when (this.type) {
        StatusType.OFFLINE -> R.string.status_offline
        StatusType.ONLINE -> R.string.status_online
        StatusType.AWAY -> R.string.status_away
        StatusType.OCCUPIED -> R.string.status_dnd
    }
    // Offline contacts show their last-seen time when it is known
    if (id == R.string.status_offline && this.lastSeen > 0L) {
        // The formatted timestamp replaces the offline label entirely.
        return Clock.formatDateTime(this.lastSeen)
    }
    return App.resources.getString(id)
}

/**
 * Offline has no overlay, so it returns null.
 */
fun Status.toDrawable(): Drawable? {
    return when (this.type) {
        StatusType.AWAY -> ContextCompat.getDrawable(App.instance, R.drawable.avatar_status_overlay_away)
        StatusType.OCCUPIED -> ContextCompat.getDrawable(App.instance, R.drawable.avatar_status_overlay_occupied)
        StatusType.ONLINE -> ContextCompat.getDrawable(App.instance, R.drawable.avatar_status_overlay_online)

        else -> null
    }
}

/**
 * Returns 0 for offline, meaning there is no overlay resource.
 */
fun Status.toDrawableId(): Int {
    return when (this.type) {
        StatusType.AWAY -> R.drawable.avatar_status_overlay_away
        StatusType.OCCUPIED -> R.drawable.avatar_status_overlay_occupied
        StatusType.ONLINE -> R.drawable.avatar_status_overlay_online

        else -> 0
    }
}

/**
 * Offline falls back to the online string.
 */
fun StatusType.toProfileStringId(): Int {
    return when (this) {
        StatusType.AWAY -> R.string.status_away
        StatusType.OCCUPIED -> R.string.status_dnd
        StatusType.ONLINE -> R.string.status_online

        else -> R.string.status_online
    }
}
/**
 * Offline falls back to the online icon, matching toProfileStringId.
 */
fun StatusType.toProfileIconId(): Int {
    return when (this) {
        StatusType.AWAY -> R.drawable.drawer_status_away
        StatusType.OCCUPIED -> R.drawable.drawer_status_occupied
        StatusType.ONLINE -> R.drawable.drawer_status_online

        else -> R.drawable.drawer_status_online
    }
}
