package ellevio.utils

import android.content.Intent

/* *
 * Counterpart of startActivityForResult() and onActivityResult() keyed by
 * request code.
 */
interface StartForResult {

	fun startActivityForResult2(intent: Intent, requestCode: Int)

	/**
	 * The data is null when the started activity returned no intent.
	 */
	fun onActivityResult2(requestCode: Int, resultCode : Int, data: Intent?)
}
