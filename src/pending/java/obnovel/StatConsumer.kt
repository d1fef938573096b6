package obnovel

import io.reactivex.rxjava3.functions.Consumer
import ru.ok.android.webrtc.stat.listener.StatListenerManager
import ru.ok.android.webrtc.stat.rtc.RTCStat

/** Forwards each [RTCStat] to the statistics listeners of [StatListenerManager]. */
class StatConsumer(private val manager: StatListenerManager) : Consumer<RTCStat> {
    /**
     * A throw from the listeners is not caught here and goes to RxJava's error handling.
     */
    @Throws(Exception::class)
    override fun accept(stat: RTCStat) {
        manager.notifyStatisticsListeners(stat)
    }
}
