/*
 * Bodiless MessagesFragment.Delegate that adds nothing to the interface's own member
 * implementations.
 */
package com.pelmebex.talker.main.details.chat

class MessagesFragmentDelegate : MessagesFragment.Delegate
