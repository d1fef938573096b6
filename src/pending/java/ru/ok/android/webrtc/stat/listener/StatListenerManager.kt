/*
 * Runs two one-second polling loops that both deliver on the main thread. A Handler-driven
 * runnable calls getDeprecatedStats, passes every raw batch to extendedStatsObserver, and hands an
 * RTCStat to each RTCStatsObserver whose tick interval is due. An Rx interval calls getStats, maps
 * each result through statsMapper on the computation scheduler, and gives the RTCStat to every
 * StatisticsListener whose Throttle has elapsed. Neither loop runs until start is called. The
 * runnable and the observer share tickCount and statObservers; release stops the runnable, clears
 * the observers, disposes the subscription and makes later registrations no-ops.
 */
package ru.ok.android.webrtc.stat.listener

import android.os.Handler
import android.os.Looper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.webrtc.StatsReport
import ru.ok.android.webrtc.RTCExceptionHandler
import ru.ok.android.webrtc.RTCLog
import ru.ok.android.webrtc.RTCStatsObserver
import ru.ok.android.webrtc.participant.CallParticipant.ParticipantId
import ru.ok.android.webrtc.protocol.screenshare.recv.ScreenshareRecvStat
import ru.ok.android.webrtc.stat.listener.mapper.WebRTCToInternalStatsMapper
import ru.ok.android.webrtc.stat.rtc.RTCStat
import ru.ok.android.webrtc.topology.CallTopology
import ru.ok.android.webrtc.topology.StatsCallback
import ru.ok.android.webrtc.topology.StatsCallback.Stats
import ru.ok.android.webrtc.topology.StatsObserver
import ru.ok.android.webrtc.topology.StatsObserver.MediaTrackMapping

/**
 * Handles registration of stats listeners and dispatching stats.
 */
class StatListenerManager(
    logger: RTCLog,
    private val statsMapper: WebRTCToInternalStatsMapper,
    private val exceptionHandler: RTCExceptionHandler,
    private val getDeprecatedStats: (StatsObserver) -> Unit,
    private val getStats: (StatsCallback) -> Unit,
    private val extendedStatsObserver: ExtendedStatsObserver
) {
    /**
     * Per-listener rate limit: period and timeUnit give the minimum spacing, and lastEmitTime is
     * the wall-clock millisecond of the last delivery. Starting lastEmitTime at 0 makes the first
     * stat after registration due at once.
     */
    class Throttle(
        val period: Long,
        var lastEmitTime: Long,
        val timeUnit: TimeUnit
    )

    /**
     * Bound to the main looper, so the runnable ticks and all queued observer changes run on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val statsReportRunnable = StatsReportRunnable()

    /**
     * register and remove re-post themselves to the main thread when called from elsewhere, so
     * normal mutation happens there; release clears the set from whichever thread calls it.
     */
    private val statObservers = mutableSetOf<RTCStatsObserver>()

    /**
     * Adding a listener that is already present replaces its Throttle, which resets lastEmitTime
     * to 0.
     */
    private val listeners = HashMap<StatisticsListener, Throttle>()

    /**
     * Receives every batch from the deprecated path, whatever the observers' tick intervals.
     */
    interface ExtendedStatsObserver {
        fun handleStatReports(
            reports: Array<StatsReport?>?,
            mediaReports: Array<StatsReport?>?,
            mediaTrackMappings: Array<MediaTrackMapping?>?,
            screenshareRecvStatMap: MutableMap<ParticipantId?, ScreenshareRecvStat?>?,
            topologyIdentity: String
        )
    }

    private var subscription: Disposable? = null
    /**
     * Once true, registerRTCStatsObserver drops new observers; start does not read this flag.
     */
    private var released = false

    fun addStatisticsListener(
        listener: StatisticsListener, period: Long, timeUnit: TimeUnit
    ) {
        listeners[listener] = Throttle(period, 0, timeUnit)
    }

    /**
     * Off the main thread, the method re-posts itself so that both the released check and the add
     * run on the main thread.
     */
    fun registerRTCStatsObserver(observer: RTCStatsObserver) {
        if (handler.looper.thread === Thread.currentThread()) {
            if (released) {
                return
            }
            statObservers.add(observer)
        } else {
            handler.post { registerRTCStatsObserver(observer) }
        }
    }

    fun release() {
        released = true
        handler.removeCallbacks(statsReportRunnable)
        statObservers.clear()
        subscription?.let {
            subscription?.dispose()
            subscription = null
        }
    }

    /**
     * Does not check released; removing an absent observer does nothing.
     */
    fun removeRTCStatsObserver(observer: RTCStatsObserver) {
        if (handler.looper.thread === Thread.currentThread()) {
            statObservers.remove(observer)
        } else {
            handler.post { statObservers.remove(observer) }
        }
    }

    fun removeStatisticsListener(listener: StatisticsListener) {
        listeners.remove(listener)
    }

    /**
     * Removing the callback first means repeated start calls keep a single runnable, with its
     * first tick 1000 ms later. Disposing the old subscription likewise leaves only one interval
     * chain.
     */
    fun start() {
        handler.removeCallbacks(statsReportRunnable)
        handler.postDelayed(statsReportRunnable, 1000)

        subscription?.let {
            subscription?.dispose()
            subscription = null
        }

        // The interval emits on a scheduler thread; observeOn moves each tick to the main thread
        // before getStats runs. flatMapSingle keeps an earlier request pending while new ticks
        // arrive. Mapping runs off the main thread and delivery runs back on it.
        subscription = Observable.interval(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapSingle { createStatsSingle() }
            .observeOn(Schedulers.computation())
            .map(statsMapper)
            .observeOn(AndroidSchedulers.mainThread())
            .forEach { stat: RTCStat -> notifyStatisticsListeners(stat) }
    }

    /**
     * Iterates a copy, so a listener can add or remove listeners inside onStatistics. Example:
     * period 5 s and lastEmitTime 10_000 make the listener due once now exceeds 14_990.
     */
    private fun notifyStatisticsListeners(stat: RTCStat) {
        val currentTimeMillis = System.currentTimeMillis()
        for ((listener, throttle) in listeners.toList()) {
            // 10 ms tolerance so a tick arriving slightly early still counts as due
            if (throttle.timeUnit.toMillis(throttle.period) + throttle.lastEmitTime - 10L < currentTimeMillis) {
                throttle.lastEmitTime = currentTimeMillis
                listener.onStatistics(stat)
            }
        }
    }

    /**
     * Emits once, when the callback fires. If getStats never calls back, that single stays pending
     * inside flatMapSingle. The isDisposed check skips delivery after the chain is disposed.
     */
    private fun createStatsSingle(): Single<Stats> {
        val single = Single.create<Stats> { emitter: SingleEmitter<Stats> ->
            getStats.invoke(object : StatsCallback {
                override fun onStatsReady(stats: Stats) {
                    if (!emitter.isDisposed) {
                        emitter.onSuccess(stats)
                    }
                }
            })
        }.subscribeOn(AndroidSchedulers.mainThread())
        return single
    }

    /**
     * One instance is reused by every tick. pendingObservers is a scratch list that is emptied
     * after each delivery.
     */
    private inner class StatsObserverImpl : StatsObserver {
        private val pendingObservers: MutableList<RTCStatsObserver> = ArrayList()
        override fun onComplete(
            reports: Array<StatsReport>,
            mediaReports: Array<StatsReport>,
            mediaTrackMappings: Array<MediaTrackMapping>,
            screenshareRecvStatMap: Map<ParticipantId, ScreenshareRecvStat>,
            topology: CallTopology
        ) {
            // The casts only relax nullability, so the same arrays and map are handed on.
            extendedStatsObserver.handleStatReports(
                reports as Array<StatsReport?>,
                mediaReports as Array<StatsReport?>,
                mediaTrackMappings as Array<MediaTrackMapping?>,
                screenshareRecvStatMap as MutableMap<ParticipantId?, ScreenshareRecvStat?>,
                topology.identity
            )

            for (observer in statObservers) {
                // shouldCall acts as an interval in ticks: a value of 5 selects ticks 0, 5, 10 and
                // so on. A value of 0 makes `%` throw ArithmeticException.
                if (tickCount % observer.shouldCall == 0L) {
                    pendingObservers.add(observer)
                }
            }

            if (pendingObservers.isNotEmpty()) {
                // One RTCStat is parsed per batch and shared by all due observers, and only when
                // at least one observer is due.
                val stat = RTCStat.from(reports, exceptionHandler)
                for (observer in pendingObservers) {
                    observer.onNewStat(stat, tickCount, topology)
                }
                pendingObservers.clear()
            }
        }
    }

    /**
     * Incremented after each getDeprecatedStats call, so the value onComplete reads depends on
     * whether the callback runs synchronously.
     */
    private var tickCount = 0L
    private inner class StatsReportRunnable : Runnable {
        private val statsObserver = StatsObserverImpl()

        /**
         * Reschedules itself every 1000 ms whether or not onComplete has arrived for the previous
         * request.
         */
        override fun run() {
            getDeprecatedStats.invoke(statsObserver)
            handler.removeCallbacks(this)
            handler.postDelayed(this, 1000L)
            tickCount++
        }
    }
}
