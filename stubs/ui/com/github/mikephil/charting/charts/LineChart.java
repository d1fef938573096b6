// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served only by JitPack): the members
// the call-quality screens call. No chart engine: LineChart draws its data sets as plain polylines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Description description = new Description();
    private LineData data;
    private int gridBackgroundColor = 0xFFF0F0F0;
    private boolean drawGridBackground = false;
    /**
     * Only stored: this stub handles no touch, so the chart never scales, pinch-zooms or drags as
     * it does in MPAndroidChart.
     */
    private boolean scaleEnabled = true;
    private boolean pinchZoom = false;
    private float visibleXRange = Float.NaN;
    private float viewX = Float.NaN;

    public LineChart(Context context) { super(context); }

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public LineChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public Legend getLegend() { return legend; }

    public Description getDescription() { return description; }

    public void setDescription(Description description) { this.description = description; }

    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void notifyDataSetChanged() { invalidate(); }

    public void setGridBackgroundColor(int color) { gridBackgroundColor = color; }

    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        setPadding((int) left, (int) top, (int) right, (int) bottom);
    }

    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }

    public boolean isScaleEnabled() { return scaleEnabled; }

    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }

    public void setVisibleXRangeMaximum(float range) { visibleXRange = range; }

    /**
     * Redraws at once, where MPAndroidChart animates the lines in over the given duration.
     */
    public void animateX(int durationMillis) { invalidate(); }

    public void moveViewToX(float x) {
        viewX = x;
        invalidate();
    }

    /**
     * Jumps straight to x and ignores y, the axis and the duration, where MPAndroidChart scrolls
     * there with an animation.
     */
    public void moveViewToAnimated(float x, float y, YAxis.AxisDependency axis, long duration) {
        moveViewToX(x);
    }

    /**
     * Draws only the grid background and the lines, with no axes, labels, legend, circles or
     * values as MPAndroidChart draws.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft(), top = getPaddingTop();
        float w = getWidth() - left - getPaddingRight(), h = getHeight() - top - getPaddingBottom();
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(left, top, left + w, top + h, paint);
        }
        if (data == null || w <= 0 || h <= 0) return;
        // The visible x window starts at the position moved to and spans the visible range.
        float x0 = Float.isNaN(viewX) ? xAxis.getAxisMinimum() : viewX;
        float x1 = Float.isNaN(visibleXRange) ? xAxis.getAxisMaximum() : x0 + visibleXRange;
        paint.setStyle(Paint.Style.STROKE);
        for (LineDataSet set : data.getDataSets()) {
            YAxis y = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
            float y0 = y.getAxisMinimum(), y1 = y.getAxisMaximum();
            if (x1 <= x0 || y1 <= y0) continue;
            paint.setStrokeWidth(set.getLineWidth());
            List<Entry> entries = set.getEntries();
            List<Integer> colors = set.getColors();
            for (int i = 1; i < entries.size(); i++) {
                Entry a = entries.get(i - 1), b = entries.get(i);
                // Each segment takes the color of the entry it leads into.
                paint.setColor(colors.isEmpty() ? 0xFF000000 : colors.get(Math.min(i, colors.size() - 1)));
                canvas.drawLine(left + (a.getX() - x0) / (x1 - x0) * w, top + h - (a.getY() - y0) / (y1 - y0) * h,
                        left + (b.getX() - x0) / (x1 - x0) * w, top + h - (b.getY() - y0) / (y1 - y0) * h, paint);
            }
        }
    }
}
