// Stand-in for the conferencing SDK (TrueConf, not served by any registry): where the system writes ANR traces.
package com.vc.utils.info

object DalvikProperties {
    @JvmStatic
    fun getAnrFileName() = "/data/anr/traces.txt"
}
