/*
 * Gates paging requests in two directions, upward and downward, each with its own three-state
 * flag. A request reaches the delegate only while that direction is ENABLED; the flag then becomes
 * LOADING and the delegate is told to show its loader. The caller must later set the flag to
 * ENABLED or DISABLED, or no further request in that direction is ever made.
 */
package ellevio.ui.elements

class MediaScrollListener(private val delegate: Delegate) : EndlessOnScrollListener() {
    private val TAG = delegate.javaClass.simpleName

    interface Delegate {
        fun loadingUp()

        fun loadingDown()

        fun onShowLoaderUp(show: Boolean)

        fun onShowLoaderDown(show: Boolean)
    }

    enum class LoaderState {
        ENABLED,
        LOADING,
        DISABLED
    }

    /**
     * Each setter shows that direction's loader only for LOADING, so assigning ENABLED or DISABLED
     * after a load also hides it.
     */
    var enableUp = LoaderState.ENABLED
        set(value) {
            field = value
            delegate.onShowLoaderUp(value == LoaderState.LOADING)
        }

    var enableDown = LoaderState.ENABLED
        set(value) {
            field = value
            delegate.onShowLoaderDown(value == LoaderState.LOADING)
        }

    override fun onNeedMoreUp() {
        // Repeated calls while LOADING or DISABLED are ignored, so one load is in flight per
        // direction.
        if (enableUp != LoaderState.ENABLED) return

        enableUp = LoaderState.LOADING
        delegate.loadingUp()
    }

    override fun onNeedMoreDown() {
        if (enableDown != LoaderState.ENABLED) return

        enableDown = LoaderState.LOADING
        delegate.loadingDown()
    }

    override fun onScrolledToBottom() {
    }
}
