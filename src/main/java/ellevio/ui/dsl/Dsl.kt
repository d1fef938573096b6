/*
 * Builds a view, runs its configuration block, then attaches it to a parent or makes it the
 * activity's content.
 */
package ellevio.ui.dsl

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

inline fun <T : View> ViewManager.ankoView(factory: (ctx: Context) -> T, init: T.() -> Unit) : T {
    // Only a ViewGroup can take children, so any other ViewManager raises DslException.
    val parentView = when (this) {
        is ViewGroup -> this
        else -> null
    } ?: throw DslException("$this is the wrong parent")
    val ctx = parentView.context
    val view = factory(ctx)
    view.init()
    parentView.addView(view)
    return view
}

inline fun <T : View> Activity.ankoView(factory: (ctx: Context) -> T, init: T.() -> Unit) : T {
    val view = factory(this)
    view.init()
    setContentView(view)
    return view
}
