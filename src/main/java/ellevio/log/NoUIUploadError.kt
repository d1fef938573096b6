/*
 * Receives an optional HTTP response and an error for an upload with no UI. It deletes the zip
 * file, logs a warning with the error and body unless the status is 200, then logs the shared
 * upload state and status code.
 */
package ellevio.log

import java.io.File

import kotlin.jvm.internal.Ref

import ellevio.http.HttpResponse
import ellevio.singletons.Log
import ellevio.utils.getNameTag

internal class NoUIUploadError(
        private val uploadState: Ref.IntRef,
        private val zipFile: File
): ((HttpResponse?, Throwable) -> Unit) {

    override fun invoke(response: HttpResponse?, error: Throwable) {
        try {
            zipFile.delete()
        } catch (x: Throwable) {
            Log.e(BaseLogger.Companion::class.getNameTag(), x)
        }
        // A 200 response suppresses the error, so nothing is warned; a null response or, for
        // example, a 500 keeps it.
        val e = when {
            response == null || response.statusCode != 200 -> error
            else -> null
        }
        if (e != null) {
            android.util.Log.w("LOG_UPLOAD", e.toString())
            android.util.Log.w("LOG_UPLOAD", response?.body ?: "")
        }
        android.util.Log.d("LOG_UPLOAD",
                "logs sent, code: ${uploadState.element}, ${response?.statusCode.toString()}")
    }
}
