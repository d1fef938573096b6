package com.pelmebex.talker.main.details.call

import android.view.View
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.CallStates
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * A connected call's quality button opens the quality chart over the call screen, filled with the
 * jitter and loss that CallService samples from the engine's call statistics.
 */
@RunWith(RobolectricTestRunner::class)
class CallQualityTest {
    @Test
    fun qualityButtonShowsTheCallsChart() {
        val (standIn, main) = openMainScreen(stubserver.BackendServer().seed().start())
        val peer = SipPeer()
        try {
            peer.start()
            val calls: ActiveCallStorage = Injekt.get()
            val (callId, screen) = peer.call(main, "200")
            await { screen.findViewById<View>(R.id.callEndButton) != null }
            peer.send("ANSWER $callId")
            await { calls.current?.status?.state == CallStates.CONNECTED }

            screen.findViewById<View>(R.id.qualityButton).performClick()
            val chart = screen.supportFragmentManager.findFragmentById(R.id.callQuality)!!.requireView()
            // beyond the chart's two stub points: the call's samples, the first one from its connect
            await { chart.isShown && chart.findViewById<LineChart>(R.id.jitterChart).data.dataSets[0].entryCount > 3 }
            assertEquals(screen.getString(R.string.call_quality_chart_loss), chart.findViewById<TextView>(R.id.lossPingHeader).text)
            assertEquals(String.format(screen.getString(R.string.call_quality_chart_loss_value), 0f),
                chart.findViewById<TextView>(R.id.lossPingValue).text)
        } finally {
            peer.stop()
            standIn.stop()
        }
    }
}

