/*
 * Maps each navigation destination to a numeric id and a bottom-tab resource id, with lookups by
 * either key; a null or unknown key gives null.
 */
package com.pelmebex.talker.main

import com.pelmebex.talker.R

enum class NavigationItem(val id: Int, val bottomPageId: Int) {
  NAVIGATION_RECENT_CALLS(id = 2, bottomPageId = R.id.bottom_tab_calls),
  NAVIGATION_MAKE_CALL(id = 3, bottomPageId = R.id.bottom_tab_dialpad),
  NAVIGATION_CONTACTS(id = 4, bottomPageId = R.id.bottom_tab_contacts),
  NAVIGATION_CHATS(id = 5, bottomPageId = R.id.bottom_tab_chats),
  NAVIGATION_WEBCHATS(id = 9, bottomPageId = R.id.bottom_tab_webchats),
  NAVIGATION_CONFERENCES(id = 13, bottomPageId = R.id.bottom_tab_conferences);

  companion object {
    private val lookup = values().associateBy { it.id }

    /**
     * Looks up by the id field, not the enum ordinal: byOrdinal(5) returns NAVIGATION_CHATS, while
     * byOrdinal(0) returns null.
     */
    fun byOrdinal(id: Int?): NavigationItem? = id?.let { lookup[it] }
    fun byBottomPageId(pageId: Int) = values().firstOrNull { it.bottomPageId == pageId }
  }
}
