/*
 * Draws two scrolling line charts of quality for one call or for the connection: jitter on one,
 * and packet loss or ping on the other, each with a flat threshold line. showQuality picks the
 * source (a call id or PING_ID), registers qualityListener and reloads past stats from
 * ConnectionQuality. Each later update adds one point to four datasets and scrolls so its whole
 * second sits at the right edge. X values are milliseconds after startTime, and the window spans
 * viewportWidth. activeScopes records the scopes that asked for the chart, and hideQuality or the
 * close button removes them.
 */
package com.pelmebex.talker.main.details.call

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentQualityChartBinding
import ellevio.classes.ConnectionQuality
import ellevio.classes.ConnectionQuality.CallStat
import ellevio.classes.ConnectionQuality.QualityStat
import ellevio.settings
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.BaseFragment
import ellevio.utils.TAG
import ellevio.utils.spToDp
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * showQuality and hideQuality read the binding through fragmentView, so they must only be called
 * while the view exists.
 */
class CallQualityFragment : BaseFragment() {
    private val quality: ConnectionQuality = Injekt.get()

    override val contentLayoutId get() = R.layout.fragment_quality_chart

    /**
     * Set in onViewCreated and cleared in onDestroyView; reading fragmentView outside that span
     * throws.
     */
    private var _fragmentView: FragmentQualityChartBinding? = null
    private val fragmentView get() = _fragmentView!!

    /**
     * Whole-second epoch time in milliseconds that x = 0 stands for; every entry's x value is an
     * offset from it.
     */
    private var startTime = 0L
    /**
     * X offset of the left edge of the visible window: the newest stat's whole second, minus
     * startTime, minus viewportWidth.
     */
    private var viewportPosition = 0L

    /**
     * Every dataset is plotted on the right axis, since the left axis is disabled, and is drawn as
     * a bare line with no points or value labels.
     */
    private fun newDataSet(name: String) = LineDataSet(ArrayList<Entry>(), name).also {
        it.axisDependency = YAxis.AxisDependency.RIGHT
        it.valueTextColor = ContextCompat.getColor(App.instance, R.color.chart_labels)
        it.setDrawValues(false)
        it.setDrawCircles(false)
        it.setDrawCircleHole(false)
        it.lineWidth = 2f
    }
    private val jitterDataset = newDataSet("jitter")
    private val lossPingDataset = newDataSet("loss/ping")
    /**
     * Flat threshold lines: y 100 for jitter, and y 60 for ping or y 2 for loss. They get a point
     * at every x the data lines get, so they span the same range.
     */
    private val jitterGreenLine = newDataSet("jitterGreenLine")
    private val lossPingGreenLine = newDataSet("lossPingGreenLine")

    /**
     * Empty when no chart is shown. PING_ID selects connection ping data and any other value
     * selects a call. Clearing it lets the next showQuality with the same id go through.
     */
    var callId: String = ""
        private set
    /**
     * Duration in ms of the animated scroll, recomputed by showQuality.
     */
    private var scrollPeriod = 500L
    private val greenLineColor = ContextCompat.getColor(App.instance, R.color.accent_color)
    private val normalLineColor = ContextCompat.getColor(App.instance, R.color.chart_lines)
    private val invalidLineColor = ContextCompat.getColor(App.instance, R.color.chart_lines_invalid)

    /**
     * Keeps one colour per entry, so each segment takes the colour of the point it ends at. The
     * last colour is overwritten with the new one, then the new one is appended. Example: colours
     * [normal] plus an invalid point gives [invalid, invalid]. The log prints entries minus
     * colours, which stays at zero after resetColors.
     */
    private fun LineDataSet.addEntry(entry: Entry, color: Int) {
        addEntry(entry)
        if (colors.isNotEmpty())
            colors[colors.size - 1] = color
        addColor(color)
        val e = entryCount
        val c = colors.size
        Log.d(TAG, "$label: e: $e / c: $c, ${e - c}")
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _fragmentView = FragmentQualityChartBinding.bind(view)
        // Hidden until showQuality makes it visible.
        rootView?.visibility = View.GONE
        fragmentView.chartCloseButton.setOnClickListener {
            // Closes the most recently shown scope, or the call scope when the list is empty.
            hideQuality(activeScopes.lastOrNull() ?: ConnectionQuality.Scope.PING_SCOPE_CALL)
        }
        // Subtracts 999 ms and rounds down to a whole second. Example: a clock of 12345 gives
        // 11000, so offsets in multiples of 1000 land on whole seconds.
        startTime = ((Clock.system() - 999) / 1000) * 1000

        fragmentView.jitterValue.text = getString(R.string.call_quality_chart_jitter_value, 0f)
        fragmentView.lossPingValue.text = String.format(
            resources.getString(R.string.call_quality_chart_loss_value),
            0f
        )

        // Also attaches LineData to both charts, so it must run after the binding is set.
        addStubEntries()

        configureChart(fragmentView.jitterChart)
        configureChart(fragmentView.lossPingChart)
    }

    private fun configureChart(chart: LineChart) {
        val context = requireContext()
        chart.setGridBackgroundColor(ContextCompat.getColor(context, R.color.chart_background))
        chart.setExtraOffsets(4f, 0f, 0f, 0f)
        chart.setPinchZoom(false)
        chart.isScaleEnabled = false
        chart.legend.isEnabled = false
        chart.description = null
        chart.setDrawGridBackground(true)
        chart.setVisibleXRangeMaximum(viewportWidth.toFloat())
        chart.animateX(500)

        chart.axisLeft.isEnabled = false
        chart.axisRight.apply {
            axisMinimum = 0f
            labelCount = 3
            setDrawZeroLine(true)
            setDrawLabels(true)
            // Labels become empty once the fragment is detached from its activity.
            valueFormatter = object : DefaultAxisValueFormatter(1) {
                override fun getFormattedValue(value: Float): String {
                    return activity?.let {
                        String.format(" %.1f", value)
                    } ?: ""
                }
            }
            axisLineColor = ContextCompat.getColor(context, R.color.chart_grid)
            gridColor = ContextCompat.getColor(context, R.color.chart_grid)
            textColor = ContextCompat.getColor(context, R.color.chart_labels)
            textSize = chart.spToDp(10f)
        }
        chart.xAxis.apply {
            position = XAxis.XAxisPosition.BOTTOM
            // Starts at -viewportWidth, so the stub points at -16000 and 0 fill exactly one
            // window.
            axisMinimum = -viewportWidth.toFloat()
            labelCount = 16
            granularity = timeLabelsAt.toFloat()
            setDrawLabels(true)
            valueFormatter = object : DefaultAxisValueFormatter(0) {
                override fun getFormattedValue(value: Float): String {
                    // Rebuilds the absolute time and labels only whole seconds that are multiples
                    // of timeLabelsAt. Example: startTime 11000 with value 4000 gives 15000, which
                    // is labelled; value 5000 gives 16000, which stays blank.
                    val ts = startTime + ceil(value).toLong()
                    if (activity == null || ts % 1000 != 0L || (ts / 1000) % timeLabelsAt != 0L)
                        return ""
                    return Clock.formatDayTime(ts)
                }
            }
            axisLineColor = ContextCompat.getColor(context, R.color.chart_grid)
            gridColor = ContextCompat.getColor(context, R.color.chart_grid)
            textColor = ContextCompat.getColor(context, R.color.chart_labels)
            textSize = chart.spToDp(10f)
        }
        chart.setVisibleXRangeMaximum(viewportWidth.toFloat())
        chart.moveViewToX(viewportPosition.toFloat())
        chart.invalidate()
    }

    override fun onDestroyView() {
        // Stops updates before the binding is released, as the listener writes through
        // fragmentView.
        quality.removeListener(qualityListener)
        callId = ""
        _fragmentView = null
        super.onDestroyView()
    }

    /**
     * Empties all four datasets and their colours, then adds zero points at both ends of the first
     * window, so a line shows before real data arrives.
     */
    private fun addStubEntries() {
        jitterDataset.clear()
        jitterDataset.resetColors()
        lossPingDataset.clear()
        lossPingDataset.resetColors()
        jitterGreenLine.clear()
        jitterGreenLine.resetColors()
        lossPingGreenLine.clear()
        lossPingGreenLine.resetColors()

        viewportPosition = 0
        addEntry(-viewportWidth,0f, 0f, false)
        addEntry(0,0f, 0f, true)

        fragmentView.jitterChart.data = LineData(jitterDataset, jitterGreenLine)
        fragmentView.lossPingChart.data = LineData(lossPingDataset, lossPingGreenLine)
        // Each maximum sits just above its threshold line: 104.99999 over 100 for jitter, and
        // 62.999996 over 60 for ping or 2.1 over 2 for loss. max keeps it no lower than the axis
        // minimum of 0.
        fragmentView.jitterChart.axisRight.axisMaximum = max(
            fragmentView.jitterChart.axisRight.axisMinimum,
            104.99999f
        )
        fragmentView.lossPingChart.axisRight.axisMaximum = max(
            fragmentView.lossPingChart.axisRight.axisMinimum,
            if (callId == PING_ID) 62.999996f else 2.1f
        )
    }

    /**
     * Converts the absolute stat time into an x offset from startTime.
     */
    private fun addEntry(stat: ConnectionQuality.QualityStat) {
        addEntry((stat.time - startTime), stat.jitter, stat.value, stat.valid)
    }

    /**
     * Adds a point at the same x to all four datasets, coloured by validity. The threshold lines
     * get their fixed heights so they grow along with the data.
     */
    private fun addEntry(time: Long, jitter: Float, value: Float, valid: Boolean){
        val lineColor = if (valid) normalLineColor else invalidLineColor
        jitterDataset.addEntry(Entry(time.toFloat(), jitter), lineColor)
        lossPingDataset.addEntry(Entry(time.toFloat(), value), lineColor)
        jitterGreenLine.addEntry(Entry(time.toFloat(), 100f), greenLineColor)
        // Depends on callId, so callId must be set before entries are added.
        val lineY = if (callId == PING_ID) 60f else 2f
        lossPingGreenLine.addEntry(Entry(time.toFloat(), lineY), greenLineColor)
    }

    /**
     * Removes only the given scope, yet hides the chart even while other scopes remain listed.
     */
    fun hideQuality(scope: ConnectionQuality.Scope) {
        Log.i(TAG, "#hideQuality: $callId")
        activeScopes.remove(scope)
        callId = ""
        quality.removeListener(qualityListener)
        rootView?.visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    fun showQuality(scope: ConnectionQuality.Scope, callId: String) {
        // Returns when the same call is already shown, keeping its current points.
        if (this.callId == callId) return
        // Removing before adding leaves a single copy of the scope, moved to the end where the
        // close button looks.
        activeScopes.apply {
            remove(scope)
            add(scope)
        }
        Log.i(TAG, "#showQuality: $callId, $scope")
        // Removing first keeps a repeated show, such as a switch from ping to a call, from
        // registering the listener twice.
        quality.removeListener(qualityListener)
        quality.addListener(qualityListener)
        rootView?.visibility = View.VISIBLE
        fragmentView.normalValueHint.setText(R.string.call_quality_chart_loss_normal_values)
        fragmentView.lossPingHeader.setText(R.string.call_quality_chart_loss)
        // Half the configured update period, capped at 500 ms. Example: 1000 gives 500, while 300
        // gives 150, which notifyDataChanged treats as too short to animate.
        scrollPeriod = min(
            settings.appSettings.sip.qualityUpdatePeriodMilliseconds / 2,
            500L
        )
        // Set before reloading, because addStubEntries and addEntry choose the threshold height
        // and axis maximum from callId.
        this.callId = callId
        reloadQualityData(quality.getCallQuality(callId))
    }

    @SuppressLint("SetTextI18n")
    fun showQuality(scope: ConnectionQuality.Scope) {
        // Returns when ping data is already shown.
        if (callId == PING_ID) return
        activeScopes.apply {
            remove(scope)
            add(scope)
        }
        Log.i(TAG, "#showQuality: $PING_ID, $scope")
        quality.removeListener(qualityListener)
        quality.addListener(qualityListener)
        rootView?.visibility = View.VISIBLE
        fragmentView.normalValueHint.setText(R.string.call_quality_chart_ping_normal_values)
        fragmentView.lossPingHeader.setText(R.string.call_quality_chart_ping)
        scrollPeriod = min(
            settings.appSettings.sip.qualityUpdatePeriodMilliseconds / 2,
            500L
        )
        callId = PING_ID
        reloadQualityData(quality.getConnectionQuality())
    }

    /**
     * Rebuilds from history: stubs first, then each stat after startTime. A y maximum is raised to
     * the rounded-up value plus 0.1 when the value would be clipped. Example: jitter 107.2 gives
     * 108.1, above 104.99999, so the maximum becomes 108.1.
     */
    private fun reloadQualityData(data: List<QualityStat>?) {
        if (data != null && data.isNotEmpty()) {
            addStubEntries()
            data.forEach {
                // Stats at or before startTime would land in the stub window, so they are skipped.
                if (it.time - startTime > 0) {
                    addEntry(it)
                    val jitter = ceil(it.jitter)
                    val value = ceil(it.value)
                    if (jitter + 0.1f > fragmentView.jitterChart.axisRight.axisMaximum)
                        fragmentView.jitterChart.axisRight.axisMaximum =
                            max(
                                fragmentView.jitterChart.axisRight.axisMinimum,
                                jitter + 0.1f
                            )
                    if (value + 0.1f > fragmentView.lossPingChart.axisRight.axisMaximum)
                        fragmentView.lossPingChart.axisRight.axisMaximum =
                            max(
                                fragmentView.lossPingChart.axisRight.axisMinimum,
                                value + 0.1f
                            )
                }
            }
            // Puts the last stat's whole second at the right edge. Example: startTime 11000 and
            // last time 40500 give 40000 - 11000 - 16000 = 13000, which shows offsets 13000 to
            // 29000.
            viewportPosition = ((data.last().time / 1000) * 1000) - startTime - viewportWidth
            notifyDataChanged(data.last(), false)
        } else {
            // With no history, the charts show only the stubs and zero readouts.
            addStubEntries()
            notifyDataChanged(null, false)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun notifyDataChanged(stat: QualityStat?, animate: Boolean) {
        activity?.resources?.let {
            fragmentView.jitterChart.apply {
                val jitter = stat?.jitter ?: 0f
                if (stat != null) {
                    val jitterRounded = ceil(jitter) + 0.1f
                    if (jitterRounded > axisRight.axisMaximum)
                        axisRight.axisMaximum = max(axisRight.axisMinimum, jitterRounded)
                }
                // The datasets, the chart data and the chart are each notified, so bounds and axes
                // are recomputed before drawing.
                jitterDataset.notifyDataSetChanged()
                jitterGreenLine.notifyDataSetChanged()
                (data as LineData).notifyDataChanged()
                notifyDataSetChanged()
                setVisibleXRangeMaximum(viewportWidth.toFloat())
                // The scroll animates only for live updates with a period of at least 200 ms;
                // otherwise it jumps.
                if (scrollPeriod >= 200 && animate)
                    moveViewToAnimated(
                        viewportPosition.toFloat(),
                        0f,
                        YAxis.AxisDependency.LEFT,
                        scrollPeriod
                    )
                else
                    moveViewToX(viewportPosition.toFloat())
                invalidate()
                fragmentView.jitterValue.text = it.getString(
                    R.string.call_quality_chart_jitter_value,
                    jitter
                )
                fragmentView.jitterValue.invalidate()
            }
            fragmentView.lossPingChart.apply {
                val lossPing = stat?.value ?: 0f
                if (stat != null) {
                    val lossPingRounded = ceil(lossPing) + 0.1f
                    if (lossPingRounded > axisRight.axisMaximum)
                        axisRight.axisMaximum = max(axisRight.axisMinimum, lossPingRounded)
                }
                lossPingDataset.notifyDataSetChanged()
                lossPingGreenLine.notifyDataSetChanged()
                (data as LineData).notifyDataChanged()
                notifyDataSetChanged()
                setVisibleXRangeMaximum(viewportWidth.toFloat())
                // Same rule as the jitter chart, with the condition inverted.
                if (scrollPeriod < 200 || !animate)
                    moveViewToX(viewportPosition.toFloat())
                else
                    moveViewToAnimated(
                        viewportPosition.toFloat(),
                        0f,
                        YAxis.AxisDependency.LEFT,
                        scrollPeriod
                    )
                invalidate()
                val lossPingFormat =
                    if (callId == PING_ID) R.string.call_quality_chart_ping_value else R.string.call_quality_chart_loss_value
                fragmentView.lossPingValue.text = String.format(
                    it.getString(lossPingFormat),
                    lossPing
                )
                fragmentView.lossPingValue.invalidate()
            }
        }
    }

    private val qualityListener = object : ConnectionQuality.Listener {
        override fun onConnectionStateChanged(active: Boolean) {
            // ignored
        }

        private fun handleQualityData(stat: QualityStat) {
            addEntry(stat)
            // Same window rule as reloadQualityData, applied to this stat's time.
            viewportPosition = ((stat.time / 1000) * 1000) - startTime - viewportWidth
            notifyDataChanged(stat, true)
        }

        override fun onQualityUpdated(callId: String, stat: CallStat) {
            // The parameter shadows the field, so the shown call is read through the outer
            // reference. Updates for other calls are ignored.
            if (callId == this@CallQualityFragment.callId)
                handleQualityData(stat as QualityStat)
        }

        override fun onQualityUpdated(stat: ConnectionQuality.PingStat) {
            // Ping updates are drawn only while the ping chart is shown.
            if (callId == PING_ID)
                handleQualityData(stat as QualityStat)
        }
    }

    companion object {
        /**
         * Marks connection ping mode in callId instead of a call id.
         */
        const val PING_ID = "ping"

        private const val timeLabelsAt = 5L
        private const val gridWidth = 1000
        /**
         * 16000 ms: sixteen 1000 ms grid cells, matching the x-axis label count of 16.
         */
        private const val viewportWidth = gridWidth * 16L

        /**
         * Lives in the companion object, so it is shared by all instances and outlives any one
         * view. Scopes are kept in show order, newest last.
         */
        val activeScopes = mutableListOf<ConnectionQuality.Scope>()
    }
}
