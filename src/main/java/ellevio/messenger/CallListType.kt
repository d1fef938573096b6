package ellevio.messenger

import com.pelmebex.talker.R

enum class CallListType(val textResId: Int) {
    ANY(R.string.recent_calls_all),
    MISSED(R.string.recent_calls_missed),
    RECORDS(R.string.recent_calls_records),
    VOICEMAIL(R.string.recent_calls_voice_mail);
    companion object {
        /**
         * Returns the entry at ordinal value, or null when no entry has it.
         */
        fun byOrdinal(value: Int): CallListType? = entries.getOrNull(value)
    }
}
