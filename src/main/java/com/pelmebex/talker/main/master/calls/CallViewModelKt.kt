/*
 * Turns a CallItem into a CallViewModel. A CallMessage becomes a SipCallModel, built with the
 * aggregated book, and a VideoSessionMessage becomes a VideoCallModel, built without it.
 */
@file:JvmName("CallViewModelKt")

package com.pelmebex.talker.main.master.calls

import android.content.Context
import ellevio.messenger.AggregatedBook
import ellevio.messenger.CallItem
import ellevio.messenger.CallMessage
import ellevio.messenger.UserDeviceStorage
import ellevio.messenger.VideoSessionMessage

/**
 * Binding message to callEvent lets each branch smart-cast that local value.
 */
fun CallItem.toViewModel(
    context: Context,
    aggregatedBook: AggregatedBook,
    deviceStorage: UserDeviceStorage,
    thisDeviceId: String
): CallViewModel =
    when (val callEvent = message) {
        is CallMessage -> SipCallModel(
            context,
            callEvent, aggregatedBook, deviceStorage, thisDeviceId
        )
        is VideoSessionMessage -> VideoCallModel(context, callEvent, deviceStorage, thisDeviceId)
        else -> TODO()
    }
