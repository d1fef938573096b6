/*
 * Adapts a (response, bug report) callback to the shared five-argument upload handler, passing a
 * null error plus its held zip file and progress dialog.
 */
package ellevio.log

import java.io.File

import ellevio.api.Responses
import ellevio.http.HttpResponse
import ellevio.ui.dialogs.IndeterminateProgressDialog

internal class UploadReportCallback(
        private val handleUploadResponse: (HttpResponse?, Responses.UploadBugreport?, Throwable?, File, IndeterminateProgressDialog) -> Unit,
        private val zipFile: File,
        private val pd: IndeterminateProgressDialog
) : ((HttpResponse, Responses.UploadBugreport?) -> Unit) {

    override fun invoke(response: HttpResponse, bugreport: Responses.UploadBugreport?) {
        handleUploadResponse.invoke(response, bugreport, null, zipFile, pd)
    }
}
