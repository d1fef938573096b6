/*
 * Lists the pages of the new-chat flow, each with a fixed integer value.
 */
package com.pelmebex.talker.main.details.chat.newchat

enum class ChatPage(val value: Int) {
    SELECT_CONTACT(0), CONFIGURE_NAME(1), SELECT_MEMBERS(2), CONFIGURE_TYPE(3)
}
