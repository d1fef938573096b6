/*
 * Checks the push token with the Firebase service first and then the Huawei one; only the Firebase
 * check gets a token info built from the push service context.
 */
package unnamed

import android.content.Context
import ellevio.push.FirebasePushService
import ellevio.push.HuaweiPushService
import ellevio.push.PushService
import ellevio.push.PushTokenInfo

object PushServiceConfiguration {

    fun checkPushToken(context: Context) {
        val tokenInfo = PushTokenInfo(PushService.context)
        FirebasePushService.run {
            checkPushToken(context, tokenInfo)
        }

        HuaweiPushService.run {
            checkPushToken(context)
        }
    }
}
