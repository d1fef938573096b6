// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served only by JitPack): the members
// the call-quality screens call. No chart engine: LineChart draws its data sets as plain polylines.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;

public class AxisBase {
    private boolean enabled = true;
    /**
     * The range is fixed at 0 to 1 until set, where MPAndroidChart derives it from the data, so
     * values outside it fall off the plot.
     */
    private float axisMinimum = 0f;
    private float axisMaximum = 1f;
    private int labelCount = 6;
    private float granularity = 1f;
    private boolean drawLabels = true;
    private DefaultAxisValueFormatter valueFormatter = new DefaultAxisValueFormatter(1);
    private int axisLineColor;
    private int gridColor;
    private int textColor;
    private float textSize = 10f;

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public float getAxisMinimum() { return axisMinimum; }

    public void setAxisMinimum(float min) { axisMinimum = min; }

    public float getAxisMaximum() { return axisMaximum; }

    public void setAxisMaximum(float max) { axisMaximum = max; }

    public int getLabelCount() { return labelCount; }

    public void setLabelCount(int count) { labelCount = count; }

    public float getGranularity() { return granularity; }

    public void setGranularity(float granularity) { this.granularity = granularity; }

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }

    public DefaultAxisValueFormatter getValueFormatter() { return valueFormatter; }

    public void setValueFormatter(DefaultAxisValueFormatter formatter) { valueFormatter = formatter; }

    public int getAxisLineColor() { return axisLineColor; }

    public void setAxisLineColor(int color) { axisLineColor = color; }

    public int getGridColor() { return gridColor; }

    public void setGridColor(int color) { gridColor = color; }

    public int getTextColor() { return textColor; }

    public void setTextColor(int color) { textColor = color; }

    public float getTextSize() { return textSize; }

    public void setTextSize(float size) { textSize = size; }
}
