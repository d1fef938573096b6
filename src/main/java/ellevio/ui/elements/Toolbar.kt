/*
 * Extends the AppCompat toolbar so that a title, subtitle, avatar and logo found among its
 * descendants by id replace the built-in ones. It adds two modes that take over the title area:
 * progress, driven by progressStatusText, and search, set by showSearch. Entering either mode
 * saves the current title and subtitle if nothing is saved yet. While a mode is active, setTitle
 * and setSubtitle only update the saved values, and configureAsNormal restores them and clears the
 * save. In progress mode a LoadingIndicatorDrawable is shown as the logo; it is started and
 * stopped with attachment, window focus and visibility.
 */
package ellevio.ui.elements

import android.content.Context
import android.util.AttributeSet
import android.view.ActionMode
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.pelmebex.talker.R

import ellevio.ui.avatar.MaterialAvatarView

class Toolbar : androidx.appcompat.widget.Toolbar {
    private var avatar: ImageView? = null
    private var titleTextView: TextView? = null
    private var subtitleTextView: TextView? = null
    private var logoView: ImageView? = null
    private var loadingIndicatorDrawable: LoadingIndicatorDrawable? = null

    private var savedstateTitle: CharSequence? = null
    private var savedstateSubtitle: CharSequence? = null

    /**
     * When true, a child asking this toolbar for an action mode gets null instead.
     */
    var hasActionModeOverlay = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun startActionModeForChild(originalView: View, callback: ActionMode.Callback): ActionMode? {
        if (hasActionModeOverlay) {
            return null
        }
        return super.startActionModeForChild(originalView, callback)
    }

    /**
     * Only TYPE_PRIMARY is refused here; other types such as floating still go to the superclass.
     */
    override fun startActionModeForChild(originalView: View, callback: ActionMode.Callback, type: Int): ActionMode? {
        if (hasActionModeOverlay && type == ActionMode.TYPE_PRIMARY) {
            return null
        }
        return super.startActionModeForChild(originalView, callback, type)
    }

    /**
     * Reruns the descendant search on every call. The safe cast yields null when the view found
     * under the avatar ids is a plain ImageView.
     */
    fun avatarView(): MaterialAvatarView? {
        findViews(this)
        return avatar as? MaterialAvatarView
    }

    fun titleView(): TextView? {
        findViews(this)
        return titleTextView
    }

    /**
     * Depth-first walk in which ViewGroups are only descended into, never matched by id. Each
     * field keeps its first match and is never replaced afterwards. titleView1 and titleView both
     * fill titleTextView, whichever comes first in traversal, and avatar1 and avatar likewise fill
     * avatar. A view with a matching id but the wrong type leaves the field null, so a later match
     * can still fill it.
     */
    private fun findViews(v: ViewGroup) {
        for (i in 0 until v.childCount) {
            val child = v.getChildAt(i)
            if (child is ViewGroup) {
                findViews(child)
            } else {
                if (child.id == R.id.titleView1) {
                    titleTextView = if (titleTextView == null) child as? TextView else titleTextView
                } else if (child.id == R.id.titleView) {
                    titleTextView = if (titleTextView == null) child as? TextView else titleTextView
                } else if (child.id == R.id.subtitleView) {
                    subtitleTextView = if (subtitleTextView == null) child as? TextView else subtitleTextView
                } else if (child.id == R.id.avatar1) {
                    avatar = if (avatar == null) child as? ImageView else avatar
                } else if (child.id == R.id.avatar) {
                    avatar = if (avatar == null) child as? ImageView else avatar
                } else if (child.id == R.id.logo) {
                    logoView = if (logoView == null) child as? ImageView else logoView
                }
            }
        }
    }

    override fun setTitle(title: CharSequence?) {
        findViews(this)
        // In search or progress mode the title is only stored, and configureAsNormal shows it
        // later.
        if (!inSearch && progressStatusText == null) {
            internalSetTitle(title)
        } else {
            savedstateTitle = title
        }
    }

    override fun setSubtitle(subtitle: CharSequence?) {
        findViews(this)
        if (!inSearch && progressStatusText == null) {
            internalSetSubtitle(subtitle)
        } else {
            savedstateSubtitle = subtitle
        }
    }

    /**
     * A null title hides the custom view. Without a custom view the built-in toolbar title is
     * used.
     */
    private fun internalSetTitle(title: CharSequence?) {
        if (titleTextView != null) {
            titleTextView?.text = title
            titleTextView?.visibility = if (title != null) View.VISIBLE else View.GONE
        } else {
            super.setTitle(title)
        }
    }

    private fun internalSetSubtitle(title: CharSequence?) {
        if (subtitleTextView != null) {
            subtitleTextView?.text = title
            subtitleTextView?.visibility = if (title != null) View.VISIBLE else View.GONE
        } else {
            super.setSubtitle(title)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        loadingIndicatorDrawable?.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        loadingIndicatorDrawable?.stop()
    }

    /**
     * Focus, visibility and attachment each start or stop the indicator independently, so the most
     * recent of these events decides whether it runs.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            loadingIndicatorDrawable?.start()
        } else {
            loadingIndicatorDrawable?.stop()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) {
            loadingIndicatorDrawable?.start()
        } else {
            loadingIndicatorDrawable?.stop()
        }
    }

    var progressStatusText: String? = null
        set(value) {
            // Only null-to-text and text-to-null changes reconfigure; replacing one status text
            // with another updates the shown title.
            if (field == null && value != null) {
                configureAsInProgress(value)
            } else if (field != null && value == null) {
                configureAsNormal()
            } else if (value != null && !inSearch) {
                internalSetTitle(value)
            }
            field = value
        }

    /**
     * Does nothing while searching. Title and subtitle are saved only if nothing is saved yet, so
     * returning from search keeps the values captured when search began instead of the blanked
     * search title. The indicator is created and started once, as a square of
     * toolbar_indicator_size with the margins given to setIntrinsicSize. The status text then
     * replaces the title and the subtitle is hidden.
     */
    private fun configureAsInProgress(statusText: String?) {
        if (!inSearch) {
            if (savedstateTitle == null) {
                savedstateTitle = if (titleTextView != null) titleTextView?.text else super.getTitle()
                savedstateSubtitle = if (subtitleTextView != null) subtitleTextView?.text else super.getSubtitle()
            }

            if (loadingIndicatorDrawable == null) {
                loadingIndicatorDrawable = LoadingIndicatorDrawable().also {
                    it.strokeWidth = resources.getDimension(R.dimen.toolbar_indicator_stroke)
                    it.strokeColor = ContextCompat.getColor(context, R.color.material_progress_color)
                    val indicatorSize = resources.getDimensionPixelSize(R.dimen.toolbar_indicator_size)
                    it.setIntrinsicSize(indicatorSize, indicatorSize,
                            resources.getDimensionPixelOffset(R.dimen.static_margin_8),
                            0,
                            resources.getDimensionPixelOffset(R.dimen.static_margin_12), 0)
                    it.start()
                }
            }

            if (statusText != null) {
                internalSetTitle(statusText)
                internalSetSubtitle(null)
            }

            // Without a custom logo view, the indicator becomes the built-in toolbar logo and the
            // avatar is hidden. With one, the indicator goes into that view and the avatar stays
            // visible.
            if (logoView == null) {
                avatar?.visibility = View.GONE
                super.setLogo(loadingIndicatorDrawable)
            } else {
                logoView!!.setImageDrawable(loadingIndicatorDrawable)
                logoView!!.visibility = View.VISIBLE
                avatar?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Restores the saved title and subtitle, shows the avatar, hides the logo and drops the
     * indicator. Clearing the saved values lets the next mode entry capture fresh ones. Does
     * nothing while searching.
     */
    private fun configureAsNormal() {
        if (!inSearch) {
            internalSetTitle(savedstateTitle)
            internalSetSubtitle(savedstateSubtitle)

            avatar?.visibility = View.VISIBLE

            if(logoView != null) {
                logoView!!.visibility = View.GONE
            } else {
                super.setLogo(null)
            }

            savedstateTitle = null
            savedstateSubtitle = null

            if(loadingIndicatorDrawable != null) {
                loadingIndicatorDrawable?.stop()
                loadingIndicatorDrawable = null
            }
        }
    }

    var inSearch: Boolean = false
        private set
        get

    /**
     * inSearch is assigned first because configureAsInProgress and configureAsNormal do nothing
     * while it is true. Turning search on saves the title if nothing is saved, then blanks the
     * title, subtitle, avatar and logo. Turning it off goes back to progress mode if
     * progressStatusText is set, otherwise to the normal state.
     */
    fun showSearch(value: Boolean) {
        findViews(this)
        inSearch = value
        if(inSearch) {
            if (savedstateTitle == null) {
                savedstateTitle = if (titleTextView != null) titleTextView?.text else super.getTitle()
                savedstateSubtitle = if (subtitleTextView != null) subtitleTextView?.text else super.getSubtitle()
            }

            internalSetTitle(null)
            internalSetSubtitle(null)

            avatar?.visibility = View.GONE

            if(logoView != null) {
                logoView!!.visibility = View.GONE
            } else {
                super.setLogo(null)
            }
        } else if(progressStatusText != null) {
            configureAsInProgress(progressStatusText!!)
        } else {
            configureAsNormal()
        }
    }

}
