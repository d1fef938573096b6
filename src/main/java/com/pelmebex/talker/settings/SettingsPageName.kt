/*
 * Settings page names, carried in launch intents by name and parsed with valueOf.
 */
package com.pelmebex.talker.settings

enum class SettingsPageName {
  PROFILE,
  STATUS,
  ATTENDANT,
  WORKTIME,
  TELEPHONY,
  STORAGE,
  CALLS,
  CHATS,
  CHAT_FOLDERS,
  NOTIFICATIONS,
  VIDEO,
  CONTACTS,
  STYLE,
  DEVICES,
  SUPPORT,
  ABOUT,
}
