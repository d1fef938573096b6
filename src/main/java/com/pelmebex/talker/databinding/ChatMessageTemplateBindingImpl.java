/*
 * Binds the chat message template layout: a swipeable root with a drag row and a message bubble,
 * plus twenty view stubs for optional message parts. The constructor unpacks a 23-slot view array,
 * wraps each stub in a ViewStubProxy and calls invalidateAll so the first pass applies everything.
 * The variables outgoing, mediaTimestampLayout and timestampLayout each own one dirty bit. Setters
 * set their bit and schedule a pass, and executeBindings takes and clears the bits under the lock,
 * updates only the dependent views, then runs pending bindings on every stub that has inflated.
 */
package com.pelmebex.talker.databinding;

import android.content.res.Resources;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;
import ellevio.ui.elements.BubbleTextLayout;
import ellevio.ui.elements.NoScrollTextView;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public class ChatMessageTemplateBindingImpl extends ChatMessageTemplateBinding {

    /**
     * No included layouts, so mapBindings gets null for includes.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps a view id to its slot in the array the constructor unpacks, for example the video stub
     * to slot 3 and the sending-failed icon to slot 22. Slots 0 to 2 (root swipe layout, drag
     * item, bubble) have no entry and are not found by id; the constructor clears their tags once
     * they are mapped.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.chat_message_video_block, 3);
        sViewsWithIds.put(R.id.chat_message_image_block, 4);
        sViewsWithIds.put(R.id.chat_message_timestamp_block, 5);
        sViewsWithIds.put(R.id.right_view, 6);
        sViewsWithIds.put(R.id.avatar, 7);
        sViewsWithIds.put(R.id.chat_message_name_block, 8);
        sViewsWithIds.put(R.id.chat_message_forwarded_block, 9);
        sViewsWithIds.put(R.id.chat_message_quote_block, 10);
        sViewsWithIds.put(R.id.chat_message_file_block, 11);
        sViewsWithIds.put(R.id.chat_message_voice_block, 12);
        sViewsWithIds.put(R.id.chat_message_call_record_block, 13);
        sViewsWithIds.put(R.id.chat_message_text_block, 14);
        sViewsWithIds.put(R.id.chat_message_contact_block, 15);
        sViewsWithIds.put(R.id.chat_message_geo_block, 16);
        sViewsWithIds.put(R.id.chat_message_poll_block, 17);
        sViewsWithIds.put(R.id.chat_message_videocall_block, 18);
        sViewsWithIds.put(R.id.chat_message_sms_block, 19);
        sViewsWithIds.put(R.id.chat_message_fax_block, 20);
        sViewsWithIds.put(R.id.chat_message_reactions, 21);
        sViewsWithIds.put(R.id.sending_failed, 22);
    }

    public ChatMessageTemplateBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the tree under root and fills 23 slots, matching slots 0 to 22 used
        // below; an id added to sViewsWithIds with a new slot needs this count raised.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }
    /**
     * Passes views to the base class in its parameter order, which is not slot order. Each cast
     * throws ClassCastException if a slot holds another view type, and the 0 means no observed
     * fields.
     */
    private ChatMessageTemplateBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (MaterialAvatarView) bindings[7]
            , (BubbleTextLayout) bindings[2]
            , new ViewStubProxy((ViewStub) bindings[13])
            , new ViewStubProxy((ViewStub) bindings[15])
            , new ViewStubProxy((ViewStub) bindings[20])
            , new ViewStubProxy((ViewStub) bindings[11])
            , new ViewStubProxy((ViewStub) bindings[9])
            , new ViewStubProxy((ViewStub) bindings[16])
            , new ViewStubProxy((ViewStub) bindings[4])
            , new ViewStubProxy((ViewStub) bindings[8])
            , new ViewStubProxy((ViewStub) bindings[17])
            , new ViewStubProxy((ViewStub) bindings[10])
            , (NoScrollTextView) bindings[21]
            , new ViewStubProxy((ViewStub) bindings[19])
            , new ViewStubProxy((ViewStub) bindings[14])
            , new ViewStubProxy((ViewStub) bindings[5])
            , new ViewStubProxy((ViewStub) bindings[3])
            , new ViewStubProxy((ViewStub) bindings[18])
            , new ViewStubProxy((ViewStub) bindings[12])
            , (TintedLinearLayout) bindings[1]
            , (ImageView) bindings[6]
            , (ImageView) bindings[22]
            , (SwipeLayout) bindings[0]
            );
        this.bubble.setTag(null);
        // Registers this binding with each stub proxy, so the proxy ties the child binding it
        // creates on inflation to this one; getBinding() returns that child in executeBindings.
        this.chatMessageCallRecordBlock.setContainingBinding(this);
        this.chatMessageContactBlock.setContainingBinding(this);
        this.chatMessageFaxBlock.setContainingBinding(this);
        this.chatMessageFileBlock.setContainingBinding(this);
        this.chatMessageForwardedBlock.setContainingBinding(this);
        this.chatMessageGeoBlock.setContainingBinding(this);
        this.chatMessageImageBlock.setContainingBinding(this);
        this.chatMessageNameBlock.setContainingBinding(this);
        this.chatMessagePollBlock.setContainingBinding(this);
        this.chatMessageQuoteBlock.setContainingBinding(this);
        this.chatMessageSmsBlock.setContainingBinding(this);
        this.chatMessageTextBlock.setContainingBinding(this);
        this.chatMessageTimestampBlock.setContainingBinding(this);
        this.chatMessageVideoBlock.setContainingBinding(this);
        this.chatMessageVideocallBlock.setContainingBinding(this);
        this.chatMessageVoiceBlock.setContainingBinding(this);
        this.dragItem.setTag(null);
        this.swipeLayout.setTag(null);
        setRootTag(root);
        // Replaces the all-ones starting value with just bit 0x8, so the first pass runs every
        // masked branch once.
        invalidateAll();
    }

    /**
     * Bit 0x8 is part of every mask in executeBindings (0x9, 0xa, 0xc), so assigning it alone
     * marks all three variables stale.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        // Schedules executeBindings rather than running it now, so several changes in a row
        // collapse into one pass.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Checks only this binding's own bits; pending work inside inflated stub bindings is
            // not consulted.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routes by numeric id: 2 is outgoing, 1 mediaTimestampLayout, 3 timestampLayout, the same ids
     * the setters pass to notifyPropertyChanged. Any other id returns false and changes nothing.
     * The casts unbox, so null or a wrong boxed type throws instead of being ignored.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (2 == variableId) {
            setOutgoing((boolean) variable);
        }
        else if (1 == variableId) {
            setMediaTimestampLayout((int) variable);
        }
        else if (3 == variableId) {
            setTimestampLayout((int) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Sets bit 0x1 under the lock so a concurrent executeBindings cannot clear it half way;
     * storing the same value again still schedules a pass.
     */
    @Override
    public void setOutgoing(boolean Outgoing) {
        this.mOutgoing = Outgoing;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    /**
     * Bit 0x2 feeds the 0xa branch, which pushes the value into the image and video blocks.
     */
    @Override
    public void setMediaTimestampLayout(int MediaTimestampLayout) {
        this.mMediaTimestampLayout = MediaTimestampLayout;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    /**
     * Bit 0x4 feeds the 0xc branch, which chooses the timestamp stub's layout resource.
     */
    @Override
    public void setTimestampLayout(int TimestampLayout) {
        this.mTimestampLayout = TimestampLayout;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        // Bits are copied and cleared under the lock, so a setter running during this pass sets a
        // fresh bit and schedules another pass. After only setTimestampLayout the flags are 0x4:
        // 0x4 & 0x9 and 0x4 & 0xa are 0, while 0x4 & 0xc is 0x4, so only the timestamp stub is
        // touched.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean outgoing = mOutgoing;
        int mediaTimestampLayout = mMediaTimestampLayout;
        int timestampLayout = mTimestampLayout;
        float bubblePaddingParamsIsFinAndroidDimenMsgBubblePaddingFinPaddingBubblePaddingParamsIsFinAndroidDimenMsgBubblePadding = 0;
        float bubblePaddingParamsIsFinAndroidDimenMsgBubblePaddingBubblePaddingParamsIsFinAndroidDimenMsgBubblePaddingFin = 0;
        int dragItemGravity = 0;

        // Runs when outgoing changed or on a full invalidate; both dimensions are read every time
        // and the ternaries only pick between them.
        if ((dirtyFlags & 0x9L) != 0) {
                // read bubble.getResources()
                Resources bubbleGetResources = bubble.getResources();
                // read bubble.getResources().getDimension(R.dimen.msg_bubble_fin_padding)
                float bubbleGetResourcesGetDimensionAndroidDimenMsgBubbleFinPadding = bubbleGetResources.getDimension(R.dimen.msg_bubble_fin_padding);
                // read bubble.getResources().getDimension(R.dimen.msg_bubble_padding)
                float bubbleGetResourcesGetDimensionAndroidDimenMsgBubblePadding = bubbleGetResources.getDimension(R.dimen.msg_bubble_padding);


                if((dirtyFlags & 0x9L) != 0) {
                    if(outgoing) {
                            dirtyFlags |= 0x20L;
                            dirtyFlags |= 0x80L;
                            dirtyFlags |= 0x200L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                            dirtyFlags |= 0x40L;
                            dirtyFlags |= 0x100L;
                    }
                }


                // read outgoing ? R.dimen.msg_bubble_fin_padding : R.dimen.msg_bubble_padding
                bubblePaddingParamsIsFinAndroidDimenMsgBubblePaddingFinPaddingBubblePaddingParamsIsFinAndroidDimenMsgBubblePadding = ((outgoing) ? (bubbleGetResourcesGetDimensionAndroidDimenMsgBubbleFinPadding) : (bubbleGetResourcesGetDimensionAndroidDimenMsgBubblePadding));
                // read outgoing ? R.dimen.msg_bubble_padding : R.dimen.msg_bubble_fin_padding
                bubblePaddingParamsIsFinAndroidDimenMsgBubblePaddingBubblePaddingParamsIsFinAndroidDimenMsgBubblePaddingFin = ((outgoing) ? (bubbleGetResourcesGetDimensionAndroidDimenMsgBubblePadding) : (bubbleGetResourcesGetDimensionAndroidDimenMsgBubbleFinPadding));
                // read outgoing ? Gravity.END : Gravity.START
                dragItemGravity = ((outgoing) ? (android.view.Gravity.END) : (android.view.Gravity.START));
        }
        // Paddings swap with direction: outgoing gives paddingStart = msg_bubble_padding,
        // paddingEnd = msg_bubble_fin_padding and END gravity on the drag row; incoming gives
        // start = fin padding, end = plain padding and START gravity.
        if ((dirtyFlags & 0x9L) != 0) {
            ViewBindingAdapter.setPaddingStart(this.bubble, bubblePaddingParamsIsFinAndroidDimenMsgBubblePaddingBubblePaddingParamsIsFinAndroidDimenMsgBubblePaddingFin);
            ViewBindingAdapter.setPaddingEnd(this.bubble, bubblePaddingParamsIsFinAndroidDimenMsgBubblePaddingFinPaddingBubblePaddingParamsIsFinAndroidDimenMsgBubblePadding);
            this.dragItem.setGravity(dragItemGravity);
        }
        // Forwards the value as variable id 1 only to image and video blocks already inflated; a
        // block inflated later gets it on a later pass with bit 0x2 or 0x8.
        if ((dirtyFlags & 0xaL) != 0) {

                if (this.chatMessageImageBlock.isInflated()) {
                    this.chatMessageImageBlock.getBinding().setVariable(1, mediaTimestampLayout);
                }
                if (this.chatMessageVideoBlock.isInflated()) {
                    this.chatMessageVideoBlock.getBinding().setVariable(1, mediaTimestampLayout);
                }
        }
        if ((dirtyFlags & 0xcL) != 0) {
                // the layout can only be chosen before the stub is inflated
                if (!this.chatMessageTimestampBlock.isInflated()) {
                    // timestampLayout must hold a layout resource before anything inflates this
                    // stub, since the first pass writes whatever the field holds.
                    this.chatMessageTimestampBlock.getViewStub().setLayoutResource(timestampLayout);
                }
        }
            // Runs on every pass regardless of bits: each stub whose child binding exists has that
            // child's pending bindings run now, keeping children in step with this parent;
            // uninflated stubs are skipped.
            if (this.chatMessageCallRecordBlock.getBinding() != null) {
                executeBindingsOn(this.chatMessageCallRecordBlock.getBinding());
            }
            if (this.chatMessageContactBlock.getBinding() != null) {
                executeBindingsOn(this.chatMessageContactBlock.getBinding());
            }
            if (this.chatMessageFaxBlock.getBinding() != null) {
                executeBindingsOn(this.chatMessageFaxBlock.getBinding());
            }
            if (this.chatMessageFileBlock.getBinding() != null) {
                executeBindingsOn(this.chatMessageFileBlock.getBinding());
            }
            if (this.chatMessageForwardedBlock.getBinding() != null) {
                executeBindingsOn(this.chatMessageForwardedBlock.getBinding());
            }
            if (this.chatMessageGeoBlock.getBinding() != null) {
                executeBindingsOn(this.chatMessageGeoBlock.getBinding());
            }
            if (this.chatMessageImageBlock.getBinding() != null) {
                executeBindingsOn(this.chatMessageImageBlock.getBinding());
            }
            if (this.chatMessageNameBlock.getBinding() != null) {
                executeBindingsOn(this.chatMessageNameBlock.getBinding());
            }
            if (this.chatMessagePollBlock.getBinding() != null) {
                executeBindingsOn(this.chatMessagePollBlock.getBinding());
            }
            if (this.chatMessageQuoteBlock.getBinding() != null) {
                executeBindingsOn(this.chatMessageQuoteBlock.getBinding());
            }
            if (this.chatMessageSmsBlock.getBinding() != null) {
                executeBindingsOn(this.chatMessageSmsBlock.getBinding());
            }
            if (this.chatMessageTextBlock.getBinding() != null) {
                executeBindingsOn(this.chatMessageTextBlock.getBinding());
            }
            if (this.chatMessageTimestampBlock.getBinding() != null) {
                executeBindingsOn(this.chatMessageTimestampBlock.getBinding());
            }
            if (this.chatMessageVideoBlock.getBinding() != null) {
                executeBindingsOn(this.chatMessageVideoBlock.getBinding());
            }
            if (this.chatMessageVideocallBlock.getBinding() != null) {
                executeBindingsOn(this.chatMessageVideocallBlock.getBinding());
            }
            if (this.chatMessageVoiceBlock.getBinding() != null) {
                executeBindingsOn(this.chatMessageVoiceBlock.getBinding());
            }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false because the base was given zero local fields, so no observable is
        // registered to call this.
        return false;
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
