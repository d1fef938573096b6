/*
 * Callable that opens the SMS chat for the stored chat and phone, using the activity given at
 * construction.
 */
package com.pelmebex.talker.settings.details

import android.app.Activity

internal class OpenChatForSmsAction(
    private val activity: Activity,
    private val targetChat: String,
    private val phone: String
) : (Activity) -> Unit {
    override fun invoke(it: Activity) {
        activity.openChatForSms(targetChat, phone)
    }
}
