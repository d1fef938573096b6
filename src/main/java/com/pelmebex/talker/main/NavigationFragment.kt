/*
 * Base class for fragments that set up the toolbars of a NavigationHost. Subclasses implement
 * configureToolbar, and the two protected helpers apply the shared setup. configureDetailsToolbar
 * runs the main-toolbar step first and then adjusts the details toolbar for the current pane mode.
 */
package com.pelmebex.talker.main

import android.content.Intent
import android.view.View
import android.widget.TextView

import ellevio.ui.BaseFragment
import ellevio.utils.enableBackAction
import ellevio.utils.setNavigationAsBack

@Suppress("EmptyMethod")
abstract class NavigationFragment : BaseFragment() {
    protected fun configureMainToolbar(host: NavigationHost) {
        host.activity.invalidateOptionsMenu()

        val toolbarBadge: TextView? = host.toolbarBadge

        // The badge is only shown in single-pane mode and when it has text
        toolbarBadge?.run {
            // In two-pane mode the badge stays INVISIBLE even when it has text, so it keeps its
            // layout space.
            visibility = if (host.toolbarBadge?.text.isNullOrEmpty() || host.twoPane) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }
        }
    }

    protected fun configureDetailsToolbar(host: NavigationHost) {
        configureMainToolbar(host)

        with(host.detailsToolbar) {
            avatarView()?.apply {
                visibility = View.GONE
            }

            (this as androidx.appcompat.widget.Toolbar).apply {
                // Back navigation is set up only in single-pane mode. In two-pane mode the
                // toolbar's click listener is removed instead.
                enableBackAction(!host.twoPane)

                if (host.twoPane) {
                    setOnClickListener(null)
                } else {
                    setNavigationAsBack(host.activity)
                }
            }

            // The menu is cleared on every call, so each configuration starts from an empty menu.
            menu.clear()
        }
    }

    abstract fun configureToolbar(host: NavigationHost)

    open fun handleNavigationIntent(intent: Intent) {
    }

    open fun willConfirmChatClose(completion: (() -> Unit)?): Boolean = false
}
