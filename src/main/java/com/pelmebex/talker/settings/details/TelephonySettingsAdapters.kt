/*
 * Converts telephony settings between the messenger's CallSettings model and the editable
 * MutableTelephonySettings form, in both directions, and does the same for SIP codecs.
 * mutableCopy() fills in defaults where fields are null. copy() turns those defaults back into
 * nulls, so a missing outgoing line comes back as null after a round trip. The overloads on the
 * nested types convert the receivers one by one. clone() duplicates an editable receiver without
 * going through CallSettings.
 */
package com.pelmebex.talker.settings.details

import ellevio.messenger.AppSettings
import ellevio.messenger.CallSettings
import ellevio.messenger.toMutableCopy

fun CallSettings.mutableCopy() =
    MutableTelephonySettings(
        incomingRouteTo = when (dial_alg) {
            CallSettings.DialAlgorithm.main -> TelephonySettings.IncomingRouteTo.PRIMARY_ONLY
            CallSettings.DialAlgorithm.all -> TelephonySettings.IncomingRouteTo.ALL_CONCURRENTLY
            CallSettings.DialAlgorithm.line -> TelephonySettings.IncomingRouteTo.ALL_SEQUENTIALLY
        },
        callsReceivers = numbers?.map { it.mutableCopy() }?.toMutableList() ?: mutableListOf(),
        outgoingNumber = outgoingline ?: "",
    )

fun CallSettings.CallNumber.mutableCopy() =
    MutableTelephonySettings.CallsReceiver(
        id = number_id,
        account = number,
        protocol = protocol.name,
        enabled = status == CallSettings.CallNumberStatus.on,
        timeout = wait_sec,
        schedule = schedule.toMutableCopy()
    )

fun MutableTelephonySettings.copy(): CallSettings {
    return CallSettings(
        dial_alg = when (incomingRouteTo) {
            TelephonySettings.IncomingRouteTo.PRIMARY_ONLY -> CallSettings.DialAlgorithm.main
            TelephonySettings.IncomingRouteTo.ALL_CONCURRENTLY -> CallSettings.DialAlgorithm.all
            TelephonySettings.IncomingRouteTo.ALL_SEQUENTIALLY -> CallSettings.DialAlgorithm.line
        },
        outgoingline = outgoingNumber?.takeIf { it.isNotEmpty() },
        numbers = callsReceivers.map { it.copy() }
    )
}

fun MutableTelephonySettings.CallsReceiver.copy() =
    CallSettings.CallNumber(
        number_id = id,
        number = account,
        protocol = CallSettings.CallNumberSchema.valueOf(protocol),
        status = if (enabled) CallSettings.CallNumberStatus.on else CallSettings.CallNumberStatus.off,
        wait_sec = timeout,
        schedule = schedule.asSchedule()
    )

/**
 * The schedule is rebuilt through asSchedule() and toMutableCopy() instead of being assigned by
 * reference.
 */
fun MutableTelephonySettings.CallsReceiver.clone() =
    MutableTelephonySettings.CallsReceiver(
        id = id,
        account = account,
        protocol = protocol,
        enabled = enabled,
        timeout = timeout,
        schedule = schedule.asSchedule().toMutableCopy()
    )

fun MutableSipCodec.toSipCodec() =
    AppSettings.SipCodec(
        id = id,
        name = name,
        enabled = enabled
    )

fun AppSettings.SipCodec.mutableCopy() =
    MutableSipCodec(
        id = id,
        name = name,
        enabled = enabled
    )
