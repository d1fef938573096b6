package ellevio.config

import android.content.Context
import ellevio.singletons.Clock

/**
* Runtime shared preferences holding account state and the daily data sync check count.
*/
class RuntimePreferences(context: Context) : Preferences(context, SharedPreferenceNames.Runtime) {
    var mangoAbSources by OptStringPreference()
    var isAccountInitialized by BoolPreference(false)

    // Stored as "<start of the day>.<count>"
    private var dataSyncCheckedCountValue by StringPreference("")

    /**
     * The count holds only for today. "<today>.3" gives 3, while a value from an earlier day or
     * with an unparsable suffix gives 0.
     */
    fun getDataSyncCheckedCount(): Int {
        val today: String = Clock.startOfTheDay(Clock.local()).toString()
        return if (dataSyncCheckedCountValue.startsWith(today)) {
            dataSyncCheckedCountValue.substringAfter("$today.").toIntOrNull() ?: 0
        } else 0
    }

    fun setDataSyncCheckedCount(value: Int) {
        // Rewrites the day prefix with the count, so a stale day is replaced.
        dataSyncCheckedCountValue = Clock.startOfTheDay(Clock.local()).toString() + "." + value
    }
}
