/*
 * Places a bottom sheet child of a CoordinatorLayout purely by state. Each layout pass and each
 * setState call moves the sheet's top to the offset computed for the current state, measured from
 * the parent's top. Expanded sits at the extra padding, and collapsed leaves the peek height
 * visible. Hidden sits at the parent's height, and the anchor point is clamped between expanded
 * and collapsed. After each move, every registered callback gets the slide offset and then the new
 * state.
 */
package ellevio.geo;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet of the place picker with an anchor point between collapsed and expanded, as
 * PlacePickActivity drives it: the sheet is laid out at the offset of its state and the callbacks
 * hear each state change and the slide offset.
 * States: 1 dragging, 2 settling, 3 anchor point, 4 expanded, 5 collapsed, 6 hidden.
 */
public class BottomSheetBehaviorGoogleMapsLike<V extends View> extends CoordinatorLayout.Behavior<V> {

    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_ANCHOR_POINT = 3;
    public static final int STATE_EXPANDED = 4;
    public static final int STATE_COLLAPSED = 5;
    public static final int STATE_HIDDEN = 6;

    /**
     * Listener told after the sheet has moved: first onSlide, with 1 at expanded and 0 at
     * collapsed, then onStateChanged.
     */
    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(@NonNull View bottomSheet, int newState);

        public abstract void onSlide(@NonNull View bottomSheet, float slideOffset);
    }

    /** Distance of the anchored sheet's top from the parent's top */
    public int mAnchorPoint;

    /**
     * Starts collapsed, so the first layout pass places the sheet at its peek height unless
     * setState was called earlier.
     */
    private int mState = STATE_COLLAPSED;
    private int mPeekHeight;
    private int mExtraPadding;
    private int mParentHeight;
    private View mSheet;
    private final List<BottomSheetCallback> mCallbacks = new ArrayList<>();

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        // The parent lays the child out first, then the child is shifted from there to the state's
        // offset. The parent height read here is what all later offsets use.
        parent.onLayoutChild(child, layoutDirection);
        mSheet = child;
        mParentHeight = parent.getHeight();
        child.offsetTopAndBottom(offsetOf(mState) - child.getTop());
        return true;
    }

    private int minOffset() {
        return mExtraPadding;
    }

    private int maxOffset() {
        // Collapsed top. The max keeps it from rising above the expanded top when the peek height
        // exceeds the parent height minus the padding.
        return Math.max(minOffset(), mParentHeight - mPeekHeight);
    }

    private int offsetOf(int state) {
        switch (state) {
            case STATE_EXPANDED:
                return minOffset();
            case STATE_ANCHOR_POINT:
                // Anchor clamped into the expanded-to-collapsed range. For example, with parent
                // 1000, peek 200, padding 50 and anchor 900, the result is 800, the collapsed top.
                return Math.max(minOffset(), Math.min(mAnchorPoint, maxOffset()));
            case STATE_HIDDEN:
                return mParentHeight;
            default:
                // Collapsed and any other value, including dragging and settling, map to the
                // collapsed top.
                return maxOffset();
        }
    }

    private float slideOffsetOf(int top) {
        int range = maxOffset() - minOffset();
        // Gives 1 at the expanded top and 0 at collapsed. With range 750 (800 minus 50), top 425
        // gives 0.5, and the hidden top 1000 gives about -0.27. An empty range reports 1 instead
        // of dividing by zero.
        return range <= 0 ? 1f : (float) (maxOffset() - top) / range;
    }

    public float getAnchorPointSlideOffset() {
        return slideOffsetOf(offsetOf(STATE_ANCHOR_POINT));
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        setStateHack(state, false);
    }

    /** Moves the sheet to [state]; with [ignoreCurrentState] also when it is already there */
    public void setStateHack(int state, boolean ignoreCurrentState) {
        // Without the flag, a repeated state does nothing and fires no callbacks. The state is
        // stored even before the first layout, when mSheet is null, so that layout uses it.
        if (state == mState && !ignoreCurrentState) return;
        mState = state;
        View sheet = mSheet;
        if (sheet != null) {
            sheet.offsetTopAndBottom(offsetOf(state) - sheet.getTop());
            // Iterates over a copy, so a callback can register further callbacks without breaking
            // the loop.
            for (BottomSheetCallback callback : new ArrayList<>(mCallbacks)) {
                callback.onSlide(sheet, slideOffsetOf(sheet.getTop()));
                callback.onStateChanged(sheet, state);
            }
        }
    }

    public void setPeekHeight(int peekHeight) {
        // A negative peek height becomes 0; the new offset takes effect on the layout pass that
        // requestLayout asks for.
        mPeekHeight = Math.max(0, peekHeight);
        if (mSheet != null) mSheet.requestLayout();
    }

    public void setExtraPadding(int extraPadding) {
        mExtraPadding = extraPadding;
        if (mSheet != null) mSheet.requestLayout();
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        mCallbacks.add(callback);
    }

    /** The behavior of [view], set on its CoordinatorLayout parameters when it has none yet */
    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehaviorGoogleMapsLike<V> from(V view) {
        // Throws if the view's parent is not a CoordinatorLayout. Otherwise it returns the
        // existing behavior of this type, or installs a new one in place of any other behavior on
        // the view.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) params;
        CoordinatorLayout.Behavior<?> behavior = lp.getBehavior();
        if (!(behavior instanceof BottomSheetBehaviorGoogleMapsLike)) {
            behavior = new BottomSheetBehaviorGoogleMapsLike<V>();
            lp.setBehavior(behavior);
        }
        return (BottomSheetBehaviorGoogleMapsLike<V>) behavior;
    }
}
