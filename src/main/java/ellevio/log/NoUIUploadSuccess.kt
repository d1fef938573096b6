/*
 * Handles a finished upload with no UI. It deletes the zip file and logs any failure of the
 * delete. It then logs the shared upload state and the response status code, and ignores the bug
 * report result.
 */
package ellevio.log

import java.io.File

import kotlin.jvm.internal.Ref

import ellevio.api.Responses
import ellevio.http.HttpResponse
import ellevio.singletons.Log
import ellevio.utils.getNameTag

internal class NoUIUploadSuccess(
        private val uploadState: Ref.IntRef,
        private val zipFile: File
): ((HttpResponse, Responses.UploadBugreport?) -> Unit) {

    override fun invoke(response: HttpResponse, bugreport: Responses.UploadBugreport?) {
        try {
            zipFile.delete()
        } catch (x: Throwable) {
            Log.e(BaseLogger.Companion::class.getNameTag(), x)
        }
        android.util.Log.d("LOG_UPLOAD",
                "logs sent, code: ${uploadState.element}, ${response.statusCode.toString()}")
    }
}
