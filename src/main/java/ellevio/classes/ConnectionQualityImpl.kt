/*
 * Collects per-call quality samples passed to update, along with periodic ping samples measured on
 * a background HandlerThread, and hands each new sample to listeners through the notifier on
 * uiHandler. Call samples live per call id in items; ping samples live in the companion's
 * pingItems, so all instances share them. Each collection is touched only inside a lock on itself.
 * startPing and stopPing keep a bitmask of requesting Scope values: the first bit set starts a
 * PingTask, and clearing the last bit bumps pingLoop, which makes the running task obsolete so it
 * stops rescheduling itself.
 */
package ellevio.classes

import android.os.Handler
import android.os.HandlerThread
import com.pelmebex.sip.ICall
import java.net.InetAddress
import kotlin.math.max
import kotlin.math.roundToLong
import ellevio.messenger.CallsTechInfo
import ellevio.settings
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.uiHandler

class ConnectionQualityImpl(private val callsTechInfo: CallsTechInfo) : Storage<ConnectionQuality.Listener, ConnectionQualityNotifier>(ConnectionQualityNotifier()), ConnectionQuality
{
    // Samples per call id; getOrPut creates a call's list on its first update, and remove or
    // eraseAll drops it.
    private val items = LinkedHashMap<String, MutableList<ConnectionQuality.CallStat>>()
    // A dedicated looper thread, so probes that block for up to a second run off the caller's
    // thread.
    private val pingHandler = HandlerThread("PingThread").apply { start() }.let { Handler(it.looper) }

    // OR of the Scope.value bits currently asking for pings; 0 means none.
    private var pingActiveScopes = 0
    // Generation counter: a PingTask keeps going only while its captured loop equals this value.
    private var pingLoop = 0L
    private var currentPingTask: PingTask? = null

    override fun update(call: ICall)
    {
        val callID = call.callID

        try
        {
            val cs = call.state
            val active = cs == ICall.State.CONNECTED

            val quality = call.getQuality()
            val list = synchronized(items) { items.getOrPut(callID) { ArrayList() } }

            val time = Clock.system()
            // A connected call gets a fresh sample, reading quality index 1 as jitter and index 2
            // as loss; any other state repeats the last sample with the new time and valid false,
            // or returns if the call has no sample yet.
            val stat = if (active)
            {
                if (quality == null)
                {
                    Log.i("ConnectionQuality", "$callID: no quality")
                    return
                }
                ConnectionQuality.CallStat(time, quality[1].toFloat(), quality[2].toFloat(), active)
            }
            else
            {
                list.lastOrNull()?.copy(time, active) ?: return
            }

            // Index 0 is only logged; it is null when getQuality returned nothing for a call that
            // is not connected.
            val qi = quality?.get(0)
            val qk = stat.getQualityKind()
            val jitter = stat.jitter
            val loss = stat.loss

            Log.i("ConnectionQuality", "#stat: #quality = $qi|$qk, jitter = $jitter, loss = $loss, $active - $callID")

            synchronized(items)
            {
                // Once a list holds 1001 samples, each add first drops the oldest, so the size
                // stays at 1001.
                if (list.size > 1000)
                    list.removeAt(0)

                list.add(stat)
            }

            // State is read again here; tech info is updated only for calls not yet disconnected
            // that have a non-empty switchCallContext.
            if (call.state != ICall.State.DISCONNECTED)
                call.switchCallContext.takeIfNotEmpty()?.let {
                    callsTechInfo.setQuality(it, stat)
                    callsTechInfo.updateConnection(it)
                }

            // Listeners are notified on the UI thread, after the sample is stored.
            uiHandler.post { notifier.notifyQualityUpdated(callID, stat) }
        }
        catch (e: Throwable)
        {
            // Any failure, such as a quality array too short for the indexes above, is logged and
            // not rethrown.
            Log.e("ConnectionQuality", "$callID $e")
        }

    }

    override fun remove(callId: String)
    {
        synchronized(items) { items.remove(callId) }
    }

    override fun updateConnectionState(connected: Boolean)
    {
        // Unlike the quality updates, this calls listeners directly on the caller's thread.
        notifier.__listeners.forEach { it.onConnectionStateChanged(connected) }
    }

    // Returns a copy made under the lock, or null for an unknown call id.
    override fun getCallQuality(callId: String) = synchronized(items) { items.get(callId)?.toList() }

    override fun eraseAll()
    {
        synchronized(items) { items.clear() }
        // pingItems lives in the companion, so this also clears the ping history other instances
        // see.
        synchronized(pingItems) { pingItems.clear() }
    }


    // Measures once per run on pingHandler, then reschedules itself from the UI thread; period is
    // refreshed from settings each cycle, and loop is the pingLoop value at creation.
    inner class PingTask(private var period: Long, private val loop: Long) : Runnable
    {
        // a run's setting (system property talker.pingHost) points the ping at its own machine
        private val pingHost = System.getProperty("talker.pingHost") ?: "8.8.8.8"

        // Turns false as soon as stopPing increments pingLoop; that ends the reachability loop
        // early and skips rescheduling.
        private fun isNotObsolete() = pingLoop == loop

        // Jitter is the larger gap between the average and the minimum or maximum, and the maximum
        // becomes the ping: samples 40, 60 and 200 give min 40, avg 100, max 200, so jitter is 100
        // and ping 200, which rates AVERAGE. No samples give jitter 0 and ping MAX_PING.
        private fun calcJitter(pingStat: List<Long>): ConnectionQuality.PingStat
        {
            val time = Clock.system()

            if (pingStat.isEmpty())
                return ConnectionQuality.PingStat(time, 0.0f, MAX_PING, true)

            // The minimum never exceeds MAX_PING
            val minPing = minOf(pingStat.minOfOrNull { it } ?: MAX_PING, MAX_PING)
            val maxPing = pingStat.maxOfOrNull { it } ?: MAX_PING
            val avgPing = pingStat.sum().toFloat() / pingStat.size

            val jitter = max(avgPing - minPing, maxPing - avgPing)

            return ConnectionQuality.PingStat(time, jitter, maxPing, true)
        }

        private fun calcWithPing(): ConnectionQuality.PingStat
        {
            try
            {
                // Runs the system ping binary quietly against pingHost with a 1 s deadline,
                // 500-byte packets and 0.5 s spacing; only its last output line is used.
                val p = Runtime.getRuntime().exec("/system/bin/ping -w 1 -s 500 -i 0.5 -q $pingHost")
                p.waitFor()
                val exitValue = p.waitFor()
                // A nonzero exit code reads stderr instead of stdout.
                val stream = if (exitValue == 0) p.inputStream else p.errorStream

                val summary = stream.bufferedReader().readLines().lastOrNull().orEmpty()
                Log.v("ConnectionQuality", "#calcWithPing: summary = $summary")

                // A line like rtt min/avg/max/mdev = 10.1/20.2/35.6/4.3 ms splits into four parts:
                // ping is the rounded max (36) and jitter is mdev (4.3). An unparseable part falls
                // back to MAX_PING or 0.
                if (summary.startsWith("rtt min/avg/max/mdev = "))
                {
                    summary.substringAfter("rtt min/avg/max/mdev = ")
                           .substringBefore(" ms")
                           .split("/")
                           .also { parts ->
                               if (parts.size == 4)
                               {
                                   val jitter  = parts[3].toFloatOrNull() ?: 0f
                                   val maxPing = parts[2].toFloatOrNull()?.roundToLong() ?: MAX_PING
                                   val time = Clock.system()

                                   return ConnectionQuality.PingStat(time, jitter, maxPing, true)
                               }
                           }
                }
            }
            catch (e: Throwable)
            {
                Log.e("ConnectionQuality", "#calcWithPing", e)
            }

            // Reached when the summary is missing, has another format or another number of parts,
            // or when exec threw.
            return calcWithReachable()
        }

        private fun calcWithReachable(): ConnectionQuality.PingStat
        {
            val startJitterCalcTime = System.currentTimeMillis()
            val pingStat = mutableListOf<Long>()

            // Probes until period ms pass or the task turns obsolete. Each probe waits up to 1000
            // ms and scores MAX_PING on timeout or error, and a 500 ms sleep follows each probe,
            // so a 2000 ms period with quick replies yields about four samples.
            while (isNotObsolete() && System.currentTimeMillis() - startJitterCalcTime < period)
            {
                val startPingTime = System.currentTimeMillis()
                val ping = try
                {
                    if (InetAddress.getByName(pingHost).isReachable(1000))
                        System.currentTimeMillis() - startPingTime
                    else
                        MAX_PING
                }
                catch (_: Throwable) { MAX_PING }

                pingStat.add(ping)
                Thread.sleep(500)
            }

            return calcJitter(pingStat)
        }

        override fun run()
        {
            // Taken before measuring, so the delay below subtracts the whole measurement time.
            val startJitterCalcTime = System.currentTimeMillis()
            val pingStat = calcWithPing()

            val qk = pingStat.getQualityKind()
            val jitter = pingStat.jitter
            val ping = pingStat.ping
            val time = Clock.logTimeStamp(pingStat.time)

            Log.i(TAG, "#ping-task: [$pingHost].quality = $qk, jitter = $jitter, ping = $ping, time = $time")

            synchronized(pingItems)
            {
                // Same 1001-sample cap as the per-call lists.
                if (pingItems.size > 1000)
                    pingItems.removeAt(0)

                pingItems.add(pingStat)
            }

            // Notifying and rescheduling happen on the UI thread, where the obsolete check skips a
            // task stopped in the meantime.
            uiHandler.post()
            {
                if (isNotObsolete())
                {
                    notifier.notifyQualityUpdated(pingStat)
                    period = settings.appSettings.sip.qualityUpdatePeriodMilliseconds

                    val jitterCalcElapsedTime = System.currentTimeMillis() - startJitterCalcTime
                    // The next run comes after period minus the elapsed time, but at least 100 ms:
                    // with period 5000 and 1200 ms spent, the delay is 3800; if measuring took
                    // longer than period, it is 100.
                    pingHandler.postDelayed(this, max(100, period - jitterCalcElapsedTime))
                }
            }
        }
    }


    // Sets the scope's bit, and only a move from no scopes to some starts a task: DIALPAD then
    // CALL takes the mask from 0 to 1 (task posted), then from 1 to 3 (nothing more).
    override fun startPing(scope: ConnectionQuality.Scope)
    {
        synchronized(pingItems)
        {
            val oldActiveScopes = pingActiveScopes
            pingActiveScopes = pingActiveScopes or scope.value

            Log.i(TAG, "#ping-start: scope = $scope, active: $oldActiveScopes -> $pingActiveScopes")

            if (oldActiveScopes != 0)
                return
        }

        // Also skips while a task object is still held.
        if (currentPingTask != null)
            return

        Log.i(TAG, "#ping-start: period: ${settings.appSettings.sip.qualityUpdatePeriodMilliseconds}")

        // The new task captures the current pingLoop value as its generation.
        currentPingTask = PingTask(settings.appSettings.sip.qualityUpdatePeriodMilliseconds, pingLoop + 0L).also { pingHandler.post(it) }
    }

    // Clears the scope's bit and returns while other scopes remain, so mask 3 minus CALL leaves 1.
    // At 0, pingLoop is incremented even if no task exists, and a held task has its pending posts
    // removed from pingHandler and is released.
    override fun stopPing(scope: ConnectionQuality.Scope)
    {
        synchronized(pingItems)
        {
            val oldActiveScopes = pingActiveScopes
            pingActiveScopes = pingActiveScopes and scope.value.inv()

            Log.i(TAG, "#ping-stop: scope = $scope, active: $oldActiveScopes -> $pingActiveScopes")

            if (pingActiveScopes != 0)
                return
        }

        pingLoop++

        if (currentPingTask == null)
            return

        Log.i(TAG, "#ping-stop")

        currentPingTask?.let { pingHandler.removeCallbacks(it) }
        currentPingTask = null
    }

    override fun getConnectionQuality() = synchronized(pingItems) { pingItems.toList() }

    companion object
    {
        // Milliseconds scored for a failed probe or an empty sample set; PingStat rates it BAD.
        private const val MAX_PING = 1000L
        private const val TAG = "ConnectionQuality"

        // Kept in the companion, so all instances share one ping history and one lock.
        private val pingItems = mutableListOf<ConnectionQuality.PingStat>()
    }
}
