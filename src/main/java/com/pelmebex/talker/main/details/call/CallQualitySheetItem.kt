/*
 * Draws one line chart on a call details sheet, showing either jitter or loss samples over the
 * call time, next to a header and an average value. The adapter binds a CallQualitySheetItem to
 * its ViewHolder. bind() picks the series and average from the tech info, turns sample timestamps
 * into x offsets through startPoint, and builds two datasets through addEntry: the measured line
 * and a flat reference line. configureChart then sets the axes from those datasets, so it must run
 * after the entries are added and the data is attached.
 */
package com.pelmebex.talker.main.details.call

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter
import com.pelmebex.talker.R

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToLong

import ellevio.messenger.CallsTechInfo
import ellevio.singletons.Clock
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.utils.spToDp

/**
 * One sheet row for a single quality series; startTime is added to x offsets to make axis labels,
 * and duration sets the smallest x span.
 */
class CallQualitySheetItem(
    val sheet: CardSheet,
    val type: QualityType,
    val startTime: Long,
    val duration: Long,
    val info: CallsTechInfo.CallTechInfo
) : CardSheetItem {
    /**
     * Selects the header, the series, the average format and the reference level of the green
     * line.
     */
    enum class QualityType {
        Jitter,
        Loss
    }

    override val itemViewType: Int get() = R.layout.view_call_tech_quality
    override var id: Int = -1
    /**
     * The adapter builds the holder by reflection from a constructor that takes a View.
     */
    override val viewHolder get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)

    /**
     * Holders of any other type are silently left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener) {
        (holder as? ViewHolder)?.bind(sheet, this)
    }

    /**
     * Renders a graph for one technical parameter (jitter or loss) for all call time
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view), CardSheetItem.ViewHolder {
        override var sheet: CardSheet? = null
        private val header: TextView = view.findViewById(R.id.header) as TextView
        private val avgValue: TextView = view.findViewById(R.id.avgValue) as TextView
        private val chart: LineChart = view.findViewById(R.id.chart) as LineChart
        /**
         * Timestamp subtracted from every sample so the first real sample lands one step after x =
         * 0.
         */
        private var startPoint = 0L
        private var item: CallQualitySheetItem? = null

        /**
         * Measured values; the second set carries only the reference line points.
         */
        private val dataset: LineDataSet = newDataSet("data")
        private val datasetGreenLine: LineDataSet = newDataSet("green")
        private val greenLineColor: Int = ContextCompat.getColor(view.context, R.color.accent_color)
        private val normalLineColor: Int = ContextCompat.getColor(view.context, R.color.chart_lines)
        private val invalidLineColor: Int = ContextCompat.getColor(view.context, R.color.chart_lines_invalid)

        /**
         * Both sets plot against the right axis, with no value labels or circles.
         */
        private fun newDataSet(s: String) = LineDataSet(arrayListOf(), s).apply {
            axisDependency = YAxis.AxisDependency.RIGHT
            valueTextColor = ContextCompat.getColor(itemView.context, R.color.chart_labels)
            setDrawValues(false)
            setDrawCircles(false)
            setDrawCircleHole(false)
            lineWidth = 2f
        }

        fun bind(sheet: CardSheet, item: CallQualitySheetItem) {
            this.sheet = sheet
            this.item = item

            val quality = item.info
            val type = item.type
            when (type) {
                QualityType.Jitter -> header.setText(R.string.call_quality_chart_jitter)
                QualityType.Loss -> header.setText(R.string.call_quality_chart_loss)
            }
            // Holders are recycled, so entries and colors from a previous item must be dropped
            // before new ones are added.
            dataset.clear()
            dataset.resetColors()
            datasetGreenLine.clear()
            datasetGreenLine.resetColors()
            val data: List<Pair<Long, Float>>
            val averageValue: Float
            when (item.type) {
                QualityType.Jitter -> {
                    data = quality.jitter
                    averageValue = quality.averageJitter
                }
                QualityType.Loss -> {
                    data = quality.loss
                    averageValue = quality.averageLoss
                }
            }
            startPoint = 0
            val interval = 1000L
            // The duration is scaled by 1000 into x units, with at least one interval; a duration
            // of 10 gives endTime 10000, and 0 gives 1000.
            val endTime = max(interval, item.duration * 1000)
            // A leading point at x = 0 with value -1 starts the line below zero and also starts
            // the reference line.
            addEntry(0, -1f, true)
            if (data.isEmpty()) {
                addEntry(endTime, 0f, true)
                // With no samples the chart shows only a segment rising to 0 and the reference
                // line.
                chart.axisRight.axisMaximum = max(chart.axisRight.axisMinimum, 0.1f)
            } else {
                // Sample spacing is taken from the first two samples; a single sample falls back
                // to 1000.
                val step = if (data.size == 1) {
                    interval
                } else {
                    data[1].first - data[0].first
                }
                // For samples at 5000, 6000 and 7000, step is 1000 and startPoint is 4000, so the
                // x values become 1000, 2000 and 3000.
                startPoint = data.first().first - step
                data.forEach {
                    // Samples with non-positive timestamps are skipped.
                    if (it.first > 0) {
                        addEntry(it.first - startPoint, it.second, false)
                        // A value of 2.3 raises the axis maximum to 3.1 if it is lower.
                        val c = ceil(it.second) + 0.1f
                        if (c > chart.axisRight.axisMaximum) {
                            chart.axisRight.axisMaximum = c
                        }
                    }
                }
                // The closing point at 0 reaches whichever is later, the last sample or endTime;
                // with the example above and a duration of 10 it sits at 10000, where the
                // reference line also ends.
                addEntry(max(data.last().first - startPoint,endTime), 0f, true)
            }
            // configureChart reads the x and y bounds from these datasets, so it runs after the
            // data is attached.
            chart.data = LineData(dataset, datasetGreenLine)
            configureChart(chart, item.startTime)
            datasetGreenLine.notifyDataSetChanged()
            dataset.notifyDataSetChanged()
            chart.invalidate()
            avgValue.text = when (item.type) {
                // Jitter is rounded up to a whole number, so 12.2 shows as 13; loss is passed
                // unrounded to the percent string.
                QualityType.Jitter -> itemView.resources.getString(R.string.call_info_avg_ms, ceil(averageValue).roundToLong())
                QualityType.Loss -> itemView.resources.getString(R.string.call_info_avg_percent, averageValue)
            }
        }


        private fun configureChart(chart: LineChart, startTime: Long) {
            val context = itemView.context
            chart.setGridBackgroundColor(ContextCompat.getColor(context, R.color.chart_background))
            with(chart) {
                setExtraOffsets(4f, 0f, 0f, 0f)
                setPinchZoom(false)
                setScaleEnabled(false)
                legend.isEnabled = false
                description = null
                setDrawGridBackground(true)
                animateX(500)
            }

            with(chart.axisLeft) {
                isEnabled = false
            }
            with(chart.axisRight) {
                axisMinimum = 0f
                // This replaces the maximum set in bind() with 5% above the highest point of
                // either set, which includes the reference level.
                axisMaximum = max(dataset.yMax, datasetGreenLine.yMax) * 1.05f
                labelCount = 2
                setDrawZeroLine(true)
                setDrawLabels(true)
                valueFormatter = object : DefaultAxisValueFormatter(1) {
                    override fun getFormattedValue(value: Float): String {
                        return if (context != null) " %.1f".format(value) else ""
                    }
                }
                axisLineColor = ContextCompat.getColor(context, R.color.chart_grid)
                gridColor = ContextCompat.getColor(context, R.color.chart_grid)
                textColor = ContextCompat.getColor(context, R.color.chart_labels)
                textSize = chart.spToDp(10f)
            }

            with(chart.xAxis) {
                position = XAxis.XAxisPosition.BOTTOM
                // The x range spans exactly from the leading 0 point to the closing point.
                axisMinimum = dataset.xMin
                axisMaximum = dataset.xMax
                labelCount = 4
                setDrawLabels(true)
                setAvoidFirstLastClipping(true)
                valueFormatter = object : DefaultAxisValueFormatter(0) {
                    override fun getFormattedValue(value: Float): String {
                        // The x offset is added to the call start time and formatted by Clock.
                        return if (context != null) Clock.formatQualityTime(startTime + ceil(value).toLong()) else ""
                    }
                }
                axisLineColor = ContextCompat.getColor(context, R.color.chart_grid)
                gridColor = ContextCompat.getColor(context, R.color.chart_grid)
                textColor = ContextCompat.getColor(context, R.color.chart_labels)
                textSize = chart.spToDp(10f)
            }
        }

        /**
         * The color of the entry before the new one is overwritten with the new color, so each
         * entry's color matches the entry that follows it, and only the last keeps its own.
         */
        private fun LineDataSet.addEntry(it: Entry, color: Int) {
            this.addEntry(it)
            this.colors!!.let { list ->
                if (list.isNotEmpty()) {
                    list[list.size - 1] = color
                }
            }
            this.addColor(color)
        }


        /**
         * Values below zero get the invalid color; the reference line gets a point only when
         * addGreen is set, which bind() does only at the start and end.
         */
        private fun addEntry(time: Long, value: Float, addGreen: Boolean) {
            dataset.addEntry(Entry(time.toFloat(), value), if (value >= 0) normalLineColor else invalidLineColor)
            item?.let {
                if (addGreen) {
                    when (it.type) {
                        // Reference level is 100 for jitter and 2 for loss.
                        QualityType.Jitter -> datasetGreenLine.addEntry(Entry(time.toFloat(), 100f), greenLineColor)
                        QualityType.Loss -> datasetGreenLine.addEntry(Entry(time.toFloat(), 2f), greenLineColor)
                    }
                }
            }

        }
    }
}
