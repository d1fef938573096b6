package ellevio.utils

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Wrapper around an activity result launcher so that the result of a started
 * activity can be awaited from a coroutine.
 *
 * The launcher is registered on the given container when this object is created,
 * so it must be created before the container is started.
 */
class StartActivityForResult(container: ActivityResultCaller) {

    /**
     * Registering in the initializer is what requires creating this object before the container
     * starts.
     */
    private val requestLauncher: ActivityResultLauncher<Intent> = container.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result goes to whichever call is pending; after cancellation this is null and the
        // result is dropped.
        requestCompletion?.resumeWith(kotlin.Result.success(it))
    }
    private var requestCompletion: CancellableContinuation<ActivityResult>? = null

    /**
     * Only one call may be pending at a time, because a new call replaces the stored continuation.
     */
    suspend operator fun invoke(intent: Intent): ActivityResult = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { requestCompletion = null }
        requestCompletion = continuation
        requestLauncher.launch(intent)
    }
}
