/*
 * Fixed chat-list folders keyed by a string id, each mapped to a localized title and an icon
 * drawable. byId finds a folder through a map built once from all constants.
 */
package ellevio.messenger

import com.pelmebex.talker.App
import com.pelmebex.talker.R

enum class PredefinedFolder(val id: String) {
    ALL("00000000-0000-0000-0000-000000000000"),
    UNREAD("00000000-0000-0000-0000-000000000001"),
    PINNED("00000000-0000-0000-0000-000000000002"),
    ROSTER("00000000-0000-0000-0000-000000000003"),
    GROUPS("00000000-0000-0000-0000-000000000004"),
    CHANNELS("00000000-0000-0000-0000-000000000005"),
    THREADS("10000000-0000-0000-0000-000000000008");

    companion object {
        /**
         * Built once from every constant; an id with no match makes byId return null.
         */
        private val lookup: Map<String, PredefinedFolder> = PredefinedFolder.values().associateBy { it.id }
        fun byId(id: String): PredefinedFolder? = lookup[id]
    }

    /**
     * Read through App.resources on every access rather than stored.
     */
    val displayName: String
        get() = when(this) {
            ALL -> App.resources.getString(R.string.chat_list_all)
            UNREAD -> App.resources.getString(R.string.chat_list_unread)
            PINNED -> App.resources.getString(R.string.chat_list_pinned)
            ROSTER -> App.resources.getString(R.string.chat_list_roster)
            GROUPS -> App.resources.getString(R.string.chat_list_groups)
            CHANNELS -> App.resources.getString(R.string.chat_list_channels)
            THREADS -> App.resources.getString(R.string.chat_list_threads)
        }

    val iconResId: Int
        get() = when(this) {
            // ALL, UNREAD and THREADS share the folder_unreads drawable.
            ALL -> R.drawable.folder_unreads
            UNREAD -> R.drawable.folder_unreads
            PINNED -> R.drawable.folder_pinned
            ROSTER -> R.drawable.folder_contacts
            GROUPS -> R.drawable.folder_groups
            CHANNELS -> R.drawable.folder_channels
            THREADS -> R.drawable.folder_unreads
        }
}
