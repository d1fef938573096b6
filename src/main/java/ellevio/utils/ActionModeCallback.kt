package ellevio.utils

import android.view.ActionMode

/**
 * Base of the app's action mode callbacks: a floating action mode places itself by the default
 * content rectangle.
 */
abstract class ActionModeCallback : ActionMode.Callback2()
