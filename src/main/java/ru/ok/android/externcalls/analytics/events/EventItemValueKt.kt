/*
 * Extension functions wrap plain values in the matching EventItemValue variant, and the file-level
 * name fixes the Java-facing class as EventItemValueKt.
 */
@file:JvmName("EventItemValueKt")

package ru.ok.android.externcalls.analytics.events

fun String.toEventItemValue(): EventItemValue = EventItemValue.StringValue(this)
fun Int.toEventItemValue(): EventItemValue = EventItemValue.IntValue(this)

fun Long.toEventItemValue(): EventItemValue = EventItemValue.LongValue(this)
fun Float.toEventItemValue(): EventItemValue = EventItemValue.FloatValue(this)

fun Collection<String>.toEventItemValue(): EventItemValue = EventItemValue.ArrStringValue(this)

fun Map<String, String>.toEventItemValue(): EventItemValue = EventItemValue.MapStringStringValue(this)
