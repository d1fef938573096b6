// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served only by JitPack): the members
// the call-quality screens call. No chart engine: LineChart draws its data sets as plain polylines.
package com.github.mikephil.charting.formatter;

public class DefaultAxisValueFormatter {
    private final int digits;

    public DefaultAxisValueFormatter(int digits) {
        this.digits = digits;
    }

    public String getFormattedValue(float value) {
        return String.format("%." + digits + "f", value);
    }
}
