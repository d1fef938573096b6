package com.pelmebex.talker

import android.os.Environment
import org.robolectric.shadows.ShadowStatFs

/**
 * The app as Robolectric starts it for the tests and the start (it loads a `TestApp` beside `App` in its place):
 * the device has free storage, as a phone has, before App's own start checks it and turns on the file loggers.
 */
class TestApp : App() {
    override fun onCreate() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 50_000, 50_000)
        getExternalFilesDir(null)?.let { ShadowStatFs.registerStats(it, 100_000, 50_000, 50_000) }
        super.onCreate()
    }
}
