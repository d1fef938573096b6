package ellevio.classes

import com.pelmebex.sip.ICall
import com.pelmebex.talker.R

interface ConnectionQuality
{
    fun update(call: ICall)
    fun remove(callId: String)

    fun updateConnectionState(connected: Boolean)

    fun getCallQuality(callId: String): List<CallStat>?
    val connectionQuality: List<PingStat>

    fun eraseAll()

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    fun startPing(scope: Scope)
    fun stopPing(scope: Scope)

    enum class QualityKind
    {
        EXCELLENT, GOOD, AVERAGE, BAD
    }

    // For CallStat, value is the loss; for PingStat, it is the ping as a float.
    abstract class QualityStat(
        val time: Long,
        val jitter: Float,
        val value: Float,
        val valid: Boolean
    )
    {
        abstract fun getQualityKind(): QualityKind

        val qualityIconResourceId: Int
            get() = when (getQualityKind())
            {
                QualityKind.EXCELLENT -> R.drawable.icon_connection_excellent
                QualityKind.GOOD -> R.drawable.icon_connection_good
                QualityKind.AVERAGE -> R.drawable.icon_connection_average
                QualityKind.BAD -> R.drawable.icon_connection_bad
            }

        /**
         * Keeps the measurements but replaces the time and valid flag.
         */
        abstract fun copy(time: Long, valid: Boolean): QualityStat
    }

    class CallStat(time: Long, jitter: Float, val loss: Float, valid: Boolean) : QualityStat(time, jitter, loss, valid)
    {
        /**
         * Bands are checked in order and the first match wins. Loss 1.5 with jitter 80 is GOOD;
         * loss 3 with jitter 400 is BAD.
         */
        override fun getQualityKind(): QualityKind = when
        {
            loss <= 2.0f && jitter <= 50.0f -> QualityKind.EXCELLENT
            loss <= 2.0f && jitter <= 100.0f -> QualityKind.GOOD
            loss <= 5.0f && jitter <= 300.0f -> QualityKind.AVERAGE
            else -> QualityKind.BAD
        }

        override fun copy(time: Long, valid: Boolean) = CallStat(time, jitter, loss, valid)
    }

    class PingStat(time: Long, jitter: Float, val ping: Long, valid: Boolean) : QualityStat(time, jitter, ping.toFloat(), valid)
    {
        /**
         * Ping and jitter must both fit a band, e.g. ping 40 with jitter 120 is AVERAGE.
         */
        override fun getQualityKind(): QualityKind = when
        {
            ping <= 50L && jitter <= 50.0f -> QualityKind.EXCELLENT
            ping <= 100L && jitter <= 100.0f -> QualityKind.GOOD
            ping <= 300L && jitter <= 300.0f -> QualityKind.AVERAGE
            else -> QualityKind.BAD
        }

        override fun copy(time: Long, valid: Boolean): QualityStat = PingStat(time, jitter, ping, valid)
    }

    interface Listener
    {
        fun onQualityUpdated(callId: String, stat: CallStat)
        fun onQualityUpdated(stat: PingStat)
        fun onConnectionStateChanged(connected: Boolean)
    }

    // Each value is a distinct bit, so several scopes can be OR-ed into one active mask.
    enum class Scope(val value: Int) {
        PING_SCOPE_DIALPAD(1),
        PING_SCOPE_CALL(2),
        PING_SCOPE_PROFILE(4),
        PING_SCOPE_RECENT_CALLS(8),
    }
}
