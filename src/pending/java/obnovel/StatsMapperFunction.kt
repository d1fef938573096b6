/*
 * RxJava map step that turns each StatsCallback.Stats into an RTCStat through the held mapper; an
 * exception thrown by transform reaches the stream as an error.
 */
package obnovel

import io.reactivex.rxjava3.functions.Function
import ru.ok.android.webrtc.stat.listener.mapper.WebRTCToInternalStatsMapper
import ru.ok.android.webrtc.stat.rtc.RTCStat
import ru.ok.android.webrtc.topology.StatsCallback

/** Maps [StatsCallback.Stats] through [WebRTCToInternalStatsMapper.transform]. */
class StatsMapperFunction(private val mapper: WebRTCToInternalStatsMapper) : Function<StatsCallback.Stats, RTCStat> {
    @Throws(Exception::class)
    override fun apply(t: StatsCallback.Stats): RTCStat = mapper.transform(t)
}
