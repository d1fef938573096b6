/*
 * Maps auto-attendant enum values to Android string resource ids and converts schedule data
 * between models. Schedule items convert between the AAData model and the messenger ScheduleItem
 * model, and whole schedules convert between immutable and editable forms. The two item
 * conversions mirror each other type for type, pass from and until through unchanged, and rebuild
 * the optional date from its raw milliseconds. toMutableCopy and asSchedule round-trip a schedule
 * through AAMutableData, where an enabled flag stands for whether a from/until window is kept.
 */
package ellevio.mango.AutoAttendant

import com.pelmebex.talker.R
import ellevio.messenger.AADate
import ellevio.messenger.AADateTime
import ellevio.messenger.RawTime
import ellevio.messenger.ScheduleItem
import ellevio.messenger.ScheduleItemType
import ellevio.messenger.TelephonyDate

/**
 * The when expression has no else branch, so adding a CallType constant stops compilation until it
 * gets a resource here.
 */
val AAData.CallType.nameResourceId: Int
  get() = when (this) {
    AAData.CallType.INCOMING -> R.string.aa_calls_incoming
    AAData.CallType.INTERNAL -> R.string.aa_calls_internal
  }

val AAData.ActionType.nameResourceId: Int
  get() = when (this) {
    AAData.ActionType.END_CALL             -> R.string.aa_action_end_call
    AAData.ActionType.VOICE_MAIL           -> R.string.aa_action_to_mail       // voice mail
    AAData.ActionType.REDIRECT_TO_GROUP    -> R.string.aa_action_to_group      // group redirect
    AAData.ActionType.REDIRECT_TO_MEMBER   -> R.string.aa_action_to_contact    // member redirect
    AAData.ActionType.REDIRECT_TO_NUMBER   -> R.string.aa_action_to_number     // number redirect
    AAData.ActionType.NOTIFICATION_SMS     -> R.string.aa_notification_sms     // notification by sms
    AAData.ActionType.NOTIFICATION_EMAIL   -> R.string.aa_notification_mail    // notification by mail
  }

// the editors read these names as getters
@JvmName("callTypeNameResourceId")
fun AAData.CallType.getNameResourceId() = nameResourceId

/**
 * Each extension property getter already compiles to a JVM method named getNameResourceId taking
 * its receiver, so these functions need distinct JVM names to avoid a signature clash.
 */
@JvmName("actionTypeNameResourceId")
fun AAData.ActionType.getNameResourceId() = nameResourceId

/**
 * A present date is rewrapped as a TelephonyDate from its raw millisecond value, and a null date
 * stays null.
 */
fun AAData.Schedule.Item.toScheduleItem(): ScheduleItem =
  ScheduleItem(
    when (type) {
      AAData.Schedule.Item.Type.ALL_DAYS   -> ScheduleItemType.alldays
      AAData.Schedule.Item.Type.WORK_DAYS  -> ScheduleItemType.workdays
      AAData.Schedule.Item.Type.WEEKEND    -> ScheduleItemType.weekend
      AAData.Schedule.Item.Type.MONDAY     -> ScheduleItemType.mon
      AAData.Schedule.Item.Type.TUESDAY    -> ScheduleItemType.tue
      AAData.Schedule.Item.Type.WEDNESDAY  -> ScheduleItemType.wed
      AAData.Schedule.Item.Type.THURSDAY   -> ScheduleItemType.thu
      AAData.Schedule.Item.Type.FRIDAY     -> ScheduleItemType.fri
      AAData.Schedule.Item.Type.SATURDAY   -> ScheduleItemType.sat
      AAData.Schedule.Item.Type.SUNDAY     -> ScheduleItemType.sun
      AAData.Schedule.Item.Type.DATE       -> ScheduleItemType.day
    },
    date?.let { TelephonyDate(it.rawMillis) },
    from,
    until)

/**
 * Inverse of toScheduleItem: each type maps back to the constant it came from and the date keeps
 * its raw milliseconds, so a round trip preserves the item.
 */
fun ScheduleItem.toItem(): AAData.Schedule.Item =
  AAData.Schedule.Item(
    when (type) {
      ScheduleItemType.alldays  -> AAData.Schedule.Item.Type.ALL_DAYS
      ScheduleItemType.workdays -> AAData.Schedule.Item.Type.WORK_DAYS
      ScheduleItemType.weekend  -> AAData.Schedule.Item.Type.WEEKEND
      ScheduleItemType.mon      -> AAData.Schedule.Item.Type.MONDAY
      ScheduleItemType.tue      -> AAData.Schedule.Item.Type.TUESDAY
      ScheduleItemType.wed      -> AAData.Schedule.Item.Type.WEDNESDAY
      ScheduleItemType.thu      -> AAData.Schedule.Item.Type.THURSDAY
      ScheduleItemType.fri      -> AAData.Schedule.Item.Type.FRIDAY
      ScheduleItemType.sat      -> AAData.Schedule.Item.Type.SATURDAY
      ScheduleItemType.sun      -> AAData.Schedule.Item.Type.SUNDAY
      ScheduleItemType.day      -> AAData.Schedule.Item.Type.DATE
    },
    date?.let { AADate(it.rawMillis) },
    from,
    until)

/**
 * enabled is derived as true when either bound is set, e.g. from set and until null gives true.
 * Null items become an empty list, and toMutableList gives a separate list, so edits do not touch
 * this schedule.
 */
fun AAData.Schedule.toMutableCopy(): AAMutableData.Schedule =
  AAMutableData.Schedule(from != null || until != null, from, until, items?.toMutableList() ?: mutableListOf())

/**
 * Returns null only when disabled with no items. When disabled, from and until are dropped even if
 * the copy still holds them, e.g. enabled=false with one item gives Schedule(null, null, [item]).
 */
fun AAMutableData.Schedule.asSchedule(): AAData.Schedule? =
  if (enabled || items.isNotEmpty()) AAData.Schedule(if (enabled) from else null, if (enabled) until else null, items.toList()) else null
