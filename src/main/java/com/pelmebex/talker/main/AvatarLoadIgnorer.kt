package com.pelmebex.talker.main

import android.graphics.Bitmap

import kotlin.jvm.functions.Function2

// Avatar load results are not used here.
internal object AvatarLoadIgnorer : Function2<String, Bitmap?, Unit> {
    /**
     * Intentionally empty; the key and the bitmap, null included, are discarded.
     */
    override fun invoke(key: String, bitmap: Bitmap?) {
    }
}
