// Stand-in for Huawei's availability check (com.huawei.hms.api): reports HMS as missing, since no
// HMS core runs here. Called members only.
package com.huawei.hms.api

import android.content.Context

class HuaweiApiAvailability private constructor() {
    fun isHuaweiMobileServicesAvailable(context: Context): Int = SERVICE_MISSING

    companion object {
        const val SERVICE_MISSING = 1

        @JvmStatic
        fun getInstance(): HuaweiApiAvailability = HuaweiApiAvailability()
    }
}
