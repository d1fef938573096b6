/*
 * Turns the raw `telephony` section of a vcard's extra JSON into a typed call-settings object.
 * fromVcard first decodes that JSON into a private helper whose fields are all nullable strings
 * and arrays. It then maps each field to the typed model through lenient converters that fall back
 * to a default and log a warning instead of failing. An absent or undecodable section makes the
 * whole result null, while a bad entry in the number list is logged and dropped so the other
 * numbers are kept.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.decodeFromJsonElement
import ellevio.config.BuildType
import ellevio.serialization.json
import ellevio.singletons.Log

/**
 * Внутреннее представление настройки звонка пользователя,
 * собранное из секции `telephony` в `Vcard.extra`.
 */
@Serializable
class CallSettings(
        /**
         * Алгоритм определяющий как набирать номера телефонии.
         */
        val dial_alg: DialAlgorithm,
        /**
         * Исходящая телефонная линия.
         */
        val outgoingline: String?,
        /**
         * Массив телефонных номеров пользователя по которым ему можно позвонить.
         */
        val numbers: List<CallNumber>?
) {
        /**
         * One dialable number of the user, built by fromVcard only from entries that have both a
         * number_id and a number.
         */
        @Serializable
        class CallNumber(
                val number_id: Long,
                val number: String,
                val protocol: CallNumberSchema,
                val status: CallNumberStatus,
                /**
                 * Сколько секунд ждать пока возьмут трубку при последовательном наборе.
                 */
                val wait_sec: Int,
                /**
                 * Расписание по которому набираем этот номер.
                 */
                val schedule: ellevio.messenger.Schedule?
        )

        /**
         * Алгоритм определяющий как набирать номера телефонии пользователя.
         */
        @Serializable
        enum class DialAlgorithm {
                /** Отправка на все номера */
                all,
                /** Набираем только основной номер*/
                main,
                /** Никуда не звоним */
                line,
        }

        /**
         * Constant names must match the raw protocol string exactly, because the conversion uses
         * valueOf, which is case-sensitive.
         */
        @Serializable
        enum class CallNumberSchema {
                tel, sip, fmc,
        }

        /**
         * Matched against the raw status string with valueOf, so "on" and "off" are the only
         * accepted spellings.
         */
        @Serializable
        enum class CallNumberStatus {
                on, off,
        }

        companion object {
                /**
                 * Tag for the error logged when a single number entry is skipped.
                 */
                private val TAG = "CallSettings"

                /**
                 * Конвертит строку с алгоритмом набора номеров в перечисление.
                 */
                private fun toDialAlgorithm(value: String?): DialAlgorithm {
                        // Starts at main so that any failure in the try block still returns main;
                        // for example "all" gives all, while "ALL" or "foo" makes valueOf throw
                        // and leaves main.
                        var algirhythm = DialAlgorithm.main
                        try {
                                // An empty or missing value also gives main, but unlike the other
                                // converters it returns without logging a warning.
                                algirhythm = if (value.isNullOrEmpty()) {
                                        DialAlgorithm.main
                                } else {
                                        DialAlgorithm.valueOf(value)
                                }
                        } catch (e: Exception) {
                                Log.w(DialAlgorithm::class.java.name, e)
                                BuildType.devFeatures.logs.showValidationExceptions
                        }
                        return algirhythm
                }

                /**
                 * Конвертит строку с протоколом номера звонка в перечисление.
                 */
                private fun toCallNumberSchema(value: String?): CallNumberSchema {
                        // tel is the result whenever the string is missing, empty or not an exact
                        // constant name.
                        var schema = CallNumberSchema.tel
                        try {
                                // Throwing here sends null and empty input through the same catch
                                // as an unknown name, so those cases are logged too.
                                if (value.isNullOrEmpty()) throw ClassNotFoundException(value)
                                schema = CallNumberSchema.valueOf(value)
                        } catch (e: Exception) {
                                Log.w(CallNumberSchema::class.java.name, e)
                                BuildType.devFeatures.logs.showValidationExceptions
                        }
                        return schema
                }

                /**
                 * Конвертит строку со статусом номера звонка в перечисление.
                 */
                private fun toCallNumberStatus(value: String?): CallNumberStatus {
                        // Same fallback scheme as the protocol converter: on is the default, and
                        // missing or unknown input is logged.
                        var status = CallNumberStatus.on
                        try {
                                if (value.isNullOrEmpty()) throw ClassNotFoundException(value)
                                status = CallNumberStatus.valueOf(value)
                        } catch (e: Exception) {
                                Log.w(CallNumberStatus::class.java.name, e)
                                BuildType.devFeatures.logs.showValidationExceptions
                        }
                        return status
                }

                /**
                 * Собирает настройки звонка из секции `telephony` в `Vcard.extra`.
                 */
                fun fromVcard(myVcard: Vcard): CallSettings? {

                        // The result is null if extra is absent, if decoding throws, or if the
                        // decoded object has no telephony key; in all three cases fromVcard
                        // returns null.
                        val myCallSettings = try {
                                myVcard.extra?.let {
                                        json.decodeFromJsonElement<UserVcardHelper>(it).telephony
                                }
                        } catch (e: Exception) {
                                Log.w(UserVcardHelper.JsonCallSettings::class.java.name, e)
                                BuildType.devFeatures.logs.showValidationExceptions
                                null
                        } ?: return null // Для этого контакта нет данных об их номерах

                        // The list is always non-null in the result, so a section with no numbers
                        // array gives an empty list rather than null.
                        val myNumbers = ArrayList<CallNumber>()
                        myCallSettings.numbers?.forEach {
                                try {

                                        // The schedule is converted inside the try, so if
                                        // conversion throws, this one number is skipped rather
                                        // than the whole settings.
                                        val mySchedule: Schedule? = it.schedule.toSchedule()

                                        // The non-null assertions turn a missing number_id or
                                        // number into an exception that the catch below logs,
                                        // dropping only this entry.
                                        val myNumber = CallNumber(
                                                number_id = it.number_id!!,
                                                number = it.number!!,
                                                protocol = toCallNumberSchema(it.protocol),
                                                status = toCallNumberStatus(it.status),
                                                wait_sec = it.waitSec ?: 0, // Ключ может отсутствовать
                                                schedule = mySchedule
                                        )
                                        myNumbers.add(myNumber)
                                } catch (e: Throwable) {
                                        Log.e(TAG, "#fromVcard of[${it.number}] ignored exception ${e.message}")
                                }
                        }

                        // dial_alg is converted last; the outgoing line is passed through
                        // unchanged and may be null.
                        return CallSettings(
                                dial_alg = toDialAlgorithm(myCallSettings.dial_alg),
                                outgoingline = myCallSettings.outgoingline,
                                numbers = myNumbers
                        )
                }

                /**
                 * Данные пользователя из `Vcard.extra` в исходном виде.
                 */
                @Serializable
                private class UserVcardHelper(
                        val telephony: JsonCallSettings? = null
                ) {
                        /**
                         * The defaults let any missing key decode as null instead of failing, so
                         * required values are checked later in fromVcard.
                         */
                        @Serializable
                        class JsonCallSettings(
                                val dial_alg: String? = null,
                                val outgoingline: String? = null,
                                val numbers: Array<MangoUserInfo.Number>? = null
                        )
                }
        }
}
