/*
 * A callback that receives the account string once the user has confirmed.
 */
package com.pelmebex.talker.main.details.chat.groups

interface ConfirmDialogListener {
    fun onConfirmed(account: String)
}
