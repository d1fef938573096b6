/*
 * Turns the system document picker into a suspend call: invoking it with MIME types stores the
 * caller's continuation, launches the picker, and the result callback resumes that continuation
 * with the chosen Uri, or null if nothing was picked.
 */
package ellevio.utils

import android.net.Uri
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class ChooseDocument(container: ActivityResultCaller) {

    private var requestCompletion: CancellableContinuation<Uri?>? = null;

    /**
     * Registered at construction, so this object must be created before its activity or fragment
     * starts.
     */
    private val requestLauncher: ActivityResultLauncher<Array<String>> =
        container.registerForActivityResult(ActivityResultContracts.OpenDocument()) {
            requestCompletion?.resumeWith(kotlin.Result.success(it))
        }

    suspend operator fun invoke(mimes: Array<String>) = suspendCancellableCoroutine<Uri?> { continuation ->
        continuation.invokeOnCancellation {
            // Call code when the Job is cancelled
            requestCompletion = null
        }
        requestCompletion = continuation
        requestLauncher.launch(mimes)
    }
}
