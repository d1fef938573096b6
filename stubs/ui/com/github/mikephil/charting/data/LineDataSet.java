// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served only by JitPack): the members
// the call-quality screens call. No chart engine: LineChart draws its data sets as plain polylines.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    private final List<Entry> entries;
    private final String label;
    /**
     * Starts empty, where an MPAndroidChart data set starts with one default color; with no colors
     * LineChart here draws black.
     */
    private final List<Integer> colors = new ArrayList<>();
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private int valueTextColor;
    private float lineWidth = 1f;
    private boolean drawValues = true;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public String getLabel() { return label; }

    public List<Entry> getEntries() { return entries; }

    public int getEntryCount() { return entries.size(); }

    public boolean addEntry(Entry e) { return entries.add(e); }

    public void clear() { entries.clear(); }

    public List<Integer> getColors() { return colors; }

    public void addColor(int color) { colors.add(color); }

    public void resetColors() { colors.clear(); }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (Entry e : entries) min = Math.min(min, e.getX());
        return min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (Entry e : entries) max = Math.max(max, e.getX());
        return max;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (Entry e : entries) max = Math.max(max, e.getY());
        return max;
    }

    /**
     * Does nothing, where MPAndroidChart recomputes its cached minima and maxima; here getXMin,
     * getXMax and getYMax scan the entries on each call.
     */
    public void notifyDataSetChanged() { }

    public YAxis.AxisDependency getAxisDependency() { return axisDependency; }

    public void setAxisDependency(YAxis.AxisDependency dependency) { axisDependency = dependency; }

    public int getValueTextColor() { return valueTextColor; }

    public void setValueTextColor(int color) { valueTextColor = color; }

    public float getLineWidth() { return lineWidth; }

    public void setLineWidth(float width) { lineWidth = width; }

    public void setDrawValues(boolean enabled) { drawValues = enabled; }

    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }

    public void setDrawCircleHole(boolean enabled) { drawCircleHole = enabled; }
}
