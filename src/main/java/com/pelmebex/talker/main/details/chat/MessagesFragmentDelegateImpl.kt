/*
 * Implements MessagesFragment.Delegate with an empty body and adds no members of its own.
 */
package com.pelmebex.talker.main.details.chat

internal class MessagesFragmentDelegateImpl :
    MessagesFragment.Delegate {
}
