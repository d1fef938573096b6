package com.pelmebex.talker.main

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction.TRANSIT_NONE
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.EmptyFragment
import ellevio.ui.elements.FreezableRelativeLayout
import ellevio.ui.elements.Toolbar
import ellevio.ui.helpers.alignParentEnd
import ellevio.ui.helpers.endOf
import ellevio.utils.dpToPx

/**
 * Keeps track of the active fragments and helps control two-pane layout.
 */
class NavigationHost {

  /** The fragment shown in the main pane. */
  var mainFragment: NavigationFragment = EmptyFragment()
    private set

  /** The current two-pane state. Changing it re-applies the current fragments. */
  var twoPane: Boolean = false
    /**
     * The current fragments compare equal to themselves, so this call replaces no fragment.
     */
    private set(value) {
      field = value
      navigate(mainFragment, detailsFragment)
    }

  /** The elevation of the main toolbar. */
  var toolbarElevation: Float = 0.0f
    private set

  lateinit var activity: AppCompatActivity

  val rootView: ViewGroup
    get() = activity.findViewById(R.id.rootView)

  val mainPane: View
    get() = leftPane.findViewById(R.id.main_content)

  val detailsPane: View
    get() = rightPane.findViewById(R.id.details_content)

  val mainToolbar: Toolbar
    get() = leftPane.findViewById(R.id.toolbar_main)

  val detailsToolbar: Toolbar
    get() = rightPane.findViewById(R.id.toolbar_details)

  val toolbarBadge: TextView?
    get() = rightPane.findViewById(R.id.badgeUnreadChatsCount)

  /**
   * Null when the right pane is not a FreezableRelativeLayout; every freezer call in navigate is
   * then skipped.
   */
  val freezer: FreezableRelativeLayout?
    get() = rightPane as? FreezableRelativeLayout

  /** A reference to the left pane. */
  private lateinit var leftPane: View

  /** A reference to the right pane. */
  private lateinit var rightPane: View

  private val showInterpolator = DecelerateInterpolator()
  private val DURATION: Long = 200

  /**
   * Posted rather than run at once, so leftPane.width is read after layout and the right pane
   * slides fully off it.
   */
  private val showMasterTask =
      Runnable {
        rightPane.animation?.cancel()
        leftPane.visibility = View.VISIBLE
        rightPane
            .animate()
            .setDuration(DURATION)
            .translationX(leftPane.width.toFloat())
            .alpha(0.0f)
            .setInterpolator(showInterpolator)
            .withEndAction { rightPane.visibility = View.INVISIBLE }
            .start()
      }

  private val showDetailsTask =
      Runnable {
        rightPane.animation?.cancel()
        rightPane.visibility = View.VISIBLE
        rightPane
            .animate()
            .setDuration(DURATION)
            .translationX(0.0f)
            .alpha(1.0f)
            .setInterpolator(showInterpolator)
            .withEndAction { leftPane.visibility = View.INVISIBLE }
            .start()
      }

  /**
   * Configure the host with the [leftPane] and [rightPane] containing the side-by-side
   * fragments.  Use [twoPane] to specify whether both are visible together.
   */
  fun configure(activity: AppCompatActivity, leftPane: View, rightPane: View, twoPane: Boolean) {
    // The panes and activity must be assigned before twoPane, whose setter calls navigate and
    // reads them.
    this.activity = activity
    this.leftPane = leftPane
    this.rightPane = rightPane
    this.twoPane = twoPane

    toolbarElevation = ViewCompat.getElevation(mainToolbar)
    (leftPane.layoutParams as RelativeLayout.LayoutParams).apply {
      // WRAP_CONTENT never equals the widths checked in configurePanels, so the first call always
      // applies the pane layout.
      width = RelativeLayout.LayoutParams.WRAP_CONTENT
    }.let(leftPane::setLayoutParams)

    configurePanels()
  }

  /**
   * Both tasks are removed first so only the latest request runs; a pending opposite slide cannot
   * finish afterwards.
   */
  private fun showMasterAnimation() {
    rightPane.removeCallbacks(showMasterTask)
    rightPane.removeCallbacks(showDetailsTask)
    rightPane.animation?.cancel()
    rightPane.post(showMasterTask)
  }

  private fun showDetailsAnimation() {
    rightPane.removeCallbacks(showMasterTask)
    rightPane.removeCallbacks(showDetailsTask)
    rightPane.animation?.cancel()
    rightPane.post(showDetailsTask)
  }

  /**
   * In two-pane mode both panes stay visible, so any slide or fade left over from single-pane mode
   * is undone.
   */
  private fun resetAnimation() {
    rightPane.removeCallbacks(showMasterTask)
    rightPane.removeCallbacks(showDetailsTask)
    rightPane.animation?.cancel()
    rightPane.animate().cancel()
    rightPane.alpha = 1.0f
    rightPane.visibility = View.VISIBLE
    leftPane.visibility = View.VISIBLE
  }

  /**
   * Re-configure the panes according to the desired [twoPane] setting.  This places the left
   * and right panes either side-by-side or on top of each other; in the latter case the details
   * pane is shown unless the [detailsFragment] is an [EmptyFragment].
   */
  private fun configurePanels() {
    if (twoPane) {
      resetAnimation()
      val visibleRect = Rect()
      val decirView = activity.window.decorView
      decirView.getWindowVisibleDisplayFrame(visibleRect)

      // One third of the visible width, e.g. 1080 px gives 360; at 200 px or less it falls back to
      // 288 dp.
      val fourth = (visibleRect.width() / 3).takeIf { it > 200 } ?: dpToPx(288)
      // Layout params are rewritten only when the width changes, so repeated calls in the same
      // mode skip the relayout.
      if (leftPane.layoutParams.width != fourth) {
        // One-third of the screen as left pane
        (leftPane.layoutParams as RelativeLayout.LayoutParams).apply {
          width = fourth
        }.let(leftPane::setLayoutParams)

        // Reset the right pane's position
        rightPane.x = 0f

        // 2-pane view
        (rightPane.layoutParams as RelativeLayout.LayoutParams).apply {
          endOf(leftPane.id)
          alignParentEnd()
        }.let(rightPane::setLayoutParams)
      }
    } else {
      if (leftPane.layoutParams.width != RelativeLayout.LayoutParams.MATCH_PARENT) {
        (leftPane.layoutParams as RelativeLayout.LayoutParams).apply {
          width = RelativeLayout.LayoutParams.MATCH_PARENT
        }.let(leftPane::setLayoutParams)

        // Reset the rules for right pane, that were set while in two-pane view
        (rightPane.layoutParams as RelativeLayout.LayoutParams).apply {
          removeRule(RelativeLayout.END_OF)
          removeRule(RelativeLayout.RIGHT_OF)
          removeRule(RelativeLayout.ALIGN_PARENT_END)
          removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }.let(rightPane::setLayoutParams)
      }

      // Single-pane view
      if (detailsFragment !is EmptyFragment) {
        showDetailsAnimation()
      } else {
        showMasterAnimation()
      }
    }
  }

  /** Reconfigures the user interface according to [twoPane]. */
  fun onConfigurationChanged(twoPane: Boolean) {
    // Toolbars are reconfigured after the panes because their setup may depend on the new mode.
    this.twoPane = twoPane
    configurePanels()
    mainFragment.configureToolbar(this)
    detailsFragment.configureToolbar(this)
  }

  /**
   * Replaces the [NavigationHost]'s current page fragments.
   */
  fun navigate(left: NavigationFragment, right: NavigationFragment) {
    if (left != mainFragment) {
      mainFragment = left
      activity.supportFragmentManager
          .beginTransaction()
          .setTransition(TRANSIT_NONE)
          .replace(mainPane.id, left as Fragment, left.javaClass.name)
          .commitAllowingStateLoss()
      left.configureToolbar(this)
    }

    if (right != detailsFragment) {
      detailsFragment = right
      try {
        // The details pane is frozen and hidden while its fragment is swapped; on failure it is
        // shown again and the error rethrown.
        freezer?.beginUpdate()
        freezer?.visibility = View.INVISIBLE
        activity.supportFragmentManager
            .beginTransaction()
            .setTransition(TRANSIT_NONE)
            .replace(detailsPane.id, right as Fragment, right.javaClass.name)
            .commitAllowingStateLoss()
        configurePanels()
        right.configureToolbar(this)
      } catch (t: Throwable) {
        freezer?.visibility = View.VISIBLE
        freezer?.endUpdate(true)
        throw t
      }
      freezer?.visibility = View.VISIBLE
      freezer?.endUpdate(true)
    }
  }

  /** The fragment shown in the details pane. */
  var detailsFragment: NavigationFragment = EmptyFragment()
    private set
}
