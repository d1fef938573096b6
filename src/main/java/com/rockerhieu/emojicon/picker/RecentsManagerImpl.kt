package com.rockerhieu.emojicon.picker

import android.content.Context
import com.rockerhieu.emojicon.Emoji
import ellevio.config.SharedPreferenceNames

/**
 * Keeps up to [maxSize] recent emoji, newest first, and the last page in the preferences file of
 * [preferenceName]. Choosing an emoji again moves it to the front.
 */
class RecentsManagerImpl(context: Context, preferenceName: SharedPreferenceNames, private val maxSize: Int) : RecentManager {
    private val preferences = context.getSharedPreferences(preferenceName.value, Context.MODE_PRIVATE)
    private val emojis: MutableList<Emoji> =
        preferences.getString(KEY_EMOJIS, null)
            ?.split(DELIMITER)
            ?.filter { it.isNotEmpty() }
            ?.map { Emoji.fromChars(it) }
            ?.toMutableList()
            ?: mutableListOf()

    override fun setPage(page: Int) {
        preferences.edit().putInt(KEY_PAGE, page).apply()
    }

    override fun getPage(): Int = preferences.getInt(KEY_PAGE, 0)

    override fun getEmojis(): MutableList<Emoji> = emojis

    override fun addRecent(emoji: Emoji) {
        emojis.remove(emoji)
        emojis.add(0, emoji)
        while (emojis.size > maxSize) emojis.removeAt(emojis.size - 1)
        preferences.edit().putString(KEY_EMOJIS, emojis.joinToString(DELIMITER) { it.emoji }).apply()
    }

    private companion object {
        const val KEY_EMOJIS = "recent_emojis"
        const val KEY_PAGE = "recent_page"
        const val DELIMITER = "~"
    }
}
