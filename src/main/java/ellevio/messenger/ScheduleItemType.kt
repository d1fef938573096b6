package ellevio.messenger

/**
 * Constants serialize by name, and byOrdinal relies on declaration order, so neither renaming nor
 * reordering is free.
 */
@kotlinx.serialization.Serializable
enum class ScheduleItemType {
    alldays, // Все дни
    workdays, // мо ту ср чт пт
    weekend, // сб вс
    mon, // Понедельник
    tue, // Вторник
    wed, // Среда
    thu, // Четверг
    fri, // Пятница
    sat, // Суббота
    sun, // Воскресенье
    day,// Конкретная дата

    ;

    companion object {
        /**
         * Any out-of-range value, negative included, maps to day.
         */
        fun byOrdinal(value: Int): ScheduleItemType {
            return if (value >= 0 && value < ScheduleItemType.values().size)
                ScheduleItemType.values()[value] else day
        }
    }
}
