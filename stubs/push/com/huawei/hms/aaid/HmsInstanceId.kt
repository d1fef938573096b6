// Stand-in for Huawei's token service (com.huawei.hms.aaid): without Huawei Mobile Services
// there is no token to hand out. Called members only.
package com.huawei.hms.aaid

import android.content.Context

class HmsInstanceId private constructor() {
    /** No HMS core runs here, so no token is issued. */
    fun getToken(appId: String?, scope: String?): String? = null

    companion object {
        @JvmStatic
        fun getInstance(context: Context): HmsInstanceId = HmsInstanceId()
    }
}
