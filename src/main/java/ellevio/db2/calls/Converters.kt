/*
 * Room type converters that store MsgFlags as its int value and string lists as one string encoded
 * by the shared serializer. A null value maps to null in each direction, so nullable columns stay
 * null.
 */
package ellevio.db2.calls

import androidx.room.TypeConverter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ellevio.messenger.MsgFlags
import ellevio.serialization.serializer

class Converters {
    @TypeConverter
    fun flagsToInt(value: MsgFlags?): Int? = value?.intValue

    @TypeConverter
    fun intToFlags(value: Int?): MsgFlags? = value?.let(::MsgFlags)

    @TypeConverter
    fun listToString(value: List<String>?): String? {
        return value?.let { serializer.encodeToString(it) }
    }

    @TypeConverter
    fun stringToList(value: String?): List<String>? {
        return value?.let { serializer.decodeFromString<List<String>>(it) }
    }
}
