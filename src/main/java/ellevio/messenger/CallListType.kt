package ellevio.messenger

import com.pelmebex.talker.R

enum class CallListType(val textResId: Int) {
    ANY(R.string.recent_calls_all),
    MISSED(R.string.recent_calls_missed),
    RECORDS(R.string.recent_calls_records),
    VOICEMAIL(R.string.recent_calls_voice_mail);
    companion object {
        /**
         * Matches value against textResId and returns null when no entry has it.
         */
        fun byOrdinal(value: Int): CallListType? = entries.find { it.textResId == value }
    }
}
