// Stand-in for the conferencing SDK (TrueConf, not served by any registry): the device diagnostics it
// adds to its logs. Those read the device's shell, which is not rebuilt, so nothing is written.
package com.vc.utils.log

object AdbHelper {
    @JvmStatic
    fun saveIPRouteLog() {}

    @JvmStatic
    fun saveNetStatLog() {}

    @JvmStatic
    fun saveGetProp() {}
}
