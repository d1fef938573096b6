/*
 * In debug builds only, throws with the lazily built message when assumption is false.
 */
package ellevio.utils

import com.pelmebex.talker.BuildConfig

fun assertInDebug(assumption: Boolean, message: () -> String = { "" }) {
    if(BuildConfig.DEBUG && !assumption) {
        throw Exception(message())
    }
}
