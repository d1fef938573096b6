/*
 * Abstract page for a paged flow: subclasses supply the id, title resource and allowNextPage, and
 * report changes or completion through Delegate.
 */
package ellevio.ui.elements

import androidx.annotation.StringRes

abstract class PageBase(val delegate: Delegate) {

    abstract val allowNextPage: Boolean

    abstract val id: Any

    @get:StringRes
    abstract val title: Int

    open fun onActivated() {
    }

    open fun onDeactivated() {
    }

    interface Delegate {
        fun onChanging(page: PageBase)

        fun onDone(page: PageBase)
    }
}
