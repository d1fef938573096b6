/*
 * Implements the image block binding by mapping the layout's views into four slots and keeping a
 * dirty-flag word that records what must be rebound. setMediaTimestampLayout stores the value,
 * marks flag 0x1 and schedules a rebind. executeBindings then reads and clears the flags under the
 * object's lock, applies the layout to the timestamp stub if it is not yet inflated, and re-runs
 * the stub's own binding. The constructor calls invalidateAll, which marks flag 0x2 so the first
 * pass does work.
 */
package com.pelmebex.talker.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;

import com.pelmebex.talker.R;

public class ChatMessageImageBlockBindingImpl extends ChatMessageImageBlockBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the array filled by mapBindings. Slot 0 holds the root,
        // which is why mapBindings is given 4 slots.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.chat_message_media_timestamp_block, 1);
        sViewsWithIds.put(R.id.preview, 2);
        sViewsWithIds.put(R.id.file_action, 3);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public ChatMessageImageBlockBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ChatMessageImageBlockBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means no observable fields are tracked, matching onFieldChange
        // always returning false.
        super(bindingComponent, root, 0
            , new ViewStubProxy((ViewStub) bindings[1])
            , (ellevio.ui.elements.CircularProgressButton) bindings[3]
            , (android.widget.ImageView) bindings[2]
            );
        // Links the stub proxy to this binding, so a binding created when the stub inflates is
        // tied back to it.
        this.chatMessageMediaTimestampBlock.setContainingBinding(this);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Sets the dirty word to 0x2, replacing the all-ones initial value, and schedules the
        // first executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a rebind is still owed, for example after setMediaTimestampLayout
            // but before executeBindings runs.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            // The cast unboxes through Integer, so a null or non-Integer variable throws rather
            // than returning false.
            setMediaTimestampLayout((int) variable);
        }
        else {
            // Unknown ids are reported back as not handled instead of throwing.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setMediaTimestampLayout(int MediaTimestampLayout) {
        this.mMediaTimestampLayout = MediaTimestampLayout;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        // notifyPropertyChanged tells listeners the property changed, and requestRebind queues
        // executeBindings to apply the new layout.
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and cleared together under the lock. A setter running meanwhile
            // re-marks the word for the next pass, so its change is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int mediaTimestampLayout = mMediaTimestampLayout;
        // Mask 0x3 covers both the value flag and the full-invalidate flag; for example, the first
        // pass after construction has only 0x2 and still pushes the layout.
        if ((dirtyFlags & 0x3L) != 0) {
            // The layout of a stub can only be changed before it is inflated.
            if (!this.chatMessageMediaTimestampBlock.isInflated()) {
                this.chatMessageMediaTimestampBlock.getViewStub().setLayoutResource(mediaTimestampLayout);
            }
        }
        if (this.chatMessageMediaTimestampBlock.getBinding() != null) {
            // Runs whatever the flags are, so an inflated timestamp block's pending bindings are
            // applied along with this one.
            executeBindingsOn(this.chatMessageMediaTimestampBlock.getBinding());
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): mediaTimestampLayout
        flag 1 (0x2L): null
    flag mapping end*/
}
