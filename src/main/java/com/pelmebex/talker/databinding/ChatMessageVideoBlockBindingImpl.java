/*
 * Binds a chat video block whose timestamp area is a ViewStub, so callers choose which layout that
 * stub inflates. The constructor maps the inflated views into a six-slot array, hands them to the
 * base class and calls invalidateAll. setMediaTimestampLayout and invalidateAll set bits in
 * mDirtyFlags and request a rebind. executeBindings later reads and clears those bits, gives the
 * chosen layout to the stub while it is still uninflated, and then runs any pending bindings of
 * the stub's own binding. All reads and writes of the flags synchronize on the binding.
 */
package com.pelmebex.talker.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;

import com.pelmebex.talker.R;

import ellevio.ui.elements.CircularProgressButton;

public class ChatMessageVideoBlockBindingImpl extends ChatMessageVideoBlockBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.chat_message_media_timestamp_block, 1);
        sViewsWithIds.put(R.id.preview, 2);
        sViewsWithIds.put(R.id.play_btn, 3);
        sViewsWithIds.put(R.id.video_duration, 4);
        sViewsWithIds.put(R.id.file_action, 5);
    }
    // views
    @NonNull
    private final FrameLayout mboundView0;

    public ChatMessageVideoBlockBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 6 is slot 0 for the root FrameLayout plus one slot for each of the five ids in
        // sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ChatMessageVideoBlockBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are passed in the base constructor's parameter order, not slot order: 1, 5, 3, 2,
        // 4. Slot 1 is wrapped in a ViewStubProxy so its inflation can be tracked.
        super(bindingComponent, root, 0
            , new ViewStubProxy((ViewStub) bindings[1])
            , (CircularProgressButton) bindings[5]
            , (ImageView) bindings[3]
            , (ImageView) bindings[2]
            , (TextView) bindings[4]
            );
        this.chatMessageMediaTimestampBlock.setContainingBinding(this);
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 marks a full invalidation and bit 0x1 a changed layout variable. Both
                // fall inside the 0x3 mask in executeBindings, so either one reapplies the stub
                // layout.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 1 is handled, which is the same id the setter reports through
        // notifyPropertyChanged; any other id returns false. The cast unboxes, so a null or
        // non-Integer value throws.
        if (1 == variableId) {
            setMediaTimestampLayout((int) variable);
        }
        else {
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
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing the flags under the lock means a setter that runs during this
            // pass re-marks its bit for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int mediaTimestampLayout = this.mMediaTimestampLayout;
        if ((dirtyFlags & 0x3L) != 0) {

            // A stub's layout resource only counts before inflation. Example: set layout A, bind,
            // inflate, then set layout B. B sets 0x1, but this check skips it and the stub keeps
            // A's views.
            if (!this.chatMessageMediaTimestampBlock.isInflated()) {
                this.chatMessageMediaTimestampBlock.getViewStub().setLayoutResource(mediaTimestampLayout);
            }
        }
        // This runs on every pass, whatever the dirty bits, so a stub that has been inflated with
        // its own binding is refreshed along with this one.
        if ((this.chatMessageMediaTimestampBlock).getBinding() != null) {
            executeBindingsOn(chatMessageMediaTimestampBlock.getBinding());
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
