/*
 * Forwards call and ping quality samples to every listener in __listeners, one after another on
 * the calling thread.
 */
package ellevio.classes

class ConnectionQualityNotifier : Listeners<ConnectionQuality.Listener>()
{
    fun notifyQualityUpdated(callId: String, stat: ConnectionQuality.CallStat)
    {
        __listeners.forEach { it.onQualityUpdated(callId, stat) }
    }

    fun notifyQualityUpdated(stat: ConnectionQuality.PingStat)
    {
        __listeners.forEach { it.onQualityUpdated(stat) }
    }
}
