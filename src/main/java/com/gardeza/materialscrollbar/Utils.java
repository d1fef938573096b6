package com.gardeza.materialscrollbar;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import java.lang.reflect.ParameterizedType;

class Utils {

    /**
     * Same as {@link Utils#getDP(int, View)}, but obtains the display metrics from a Context instead of a View.
     *
     * @param dp      The length in dp
     * @param context An instance of Context
     * @return Length in pixels
     */
    static int getDP(int dp, Context context) {
        // Converts dp to pixels, truncating toward zero, so 10 dp at density 2.75 gives 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }


    /**
     * Utility routine which converts a length given in density-independent pixels to pixels.
     *
     * @param dp     The length in dp, which will be converted to pixels
     * @param view   An instance of a View, used to obtain the Resources object
     * @return Length in pixels
     */
    static int getDP(int dp, View view) {
        // Same truncation as the Context overload.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, view.getResources().getDisplayMetrics());
    }

    static boolean isRightToLeft(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Returns the simple name of the first type argument of the object's direct superclass; an
     * anonymous subclass of Foo<Bar> gives "Bar". A superclass that is not parameterized makes the
     * cast throw ClassCastException.
     */
    static <T> String getGenericName(T object) {
        return ((Class) ((ParameterizedType) object.getClass().
                getGenericSuperclass()).getActualTypeArguments()[0]).getSimpleName();
    }
}
