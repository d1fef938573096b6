/*
 * Adapts an (optional response, error) callback to the shared five-argument upload handler,
 * passing no bug report plus its held zip file and progress dialog.
 */
package ellevio.log

import java.io.File

import ellevio.api.Responses
import ellevio.http.HttpResponse
import ellevio.ui.dialogs.IndeterminateProgressDialog

internal class UploadErrorCallback(
        private val handleUploadResponse: (HttpResponse?, Responses.UploadBugreport?, Throwable?, File, IndeterminateProgressDialog) -> Unit,
        private val zipFile: File,
        private val pd: IndeterminateProgressDialog
) : ((HttpResponse?, Throwable) -> Unit) {

    override fun invoke(response: HttpResponse?, error: Throwable) {
        // A 200 response clears the error, so the handler sees e as null.
        val e = when {
            response == null || response.statusCode != 200 -> error
            else -> null
        }
        handleUploadResponse.invoke(response, null, e, zipFile, pd)
    }
}
