// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served only by JitPack): the members
// the call-quality screens call. No chart engine: LineChart draws its data sets as plain polylines.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

public abstract class Utils {
    private static Resources resources;

    public static void init(Resources res) {
        resources = res;
    }
}
