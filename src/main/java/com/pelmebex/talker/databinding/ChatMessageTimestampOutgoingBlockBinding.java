/*
 * Holds the outgoing timestamp layout's root LinearLayout and five required children: the delivery
 * icon, edited label, pinned icon, sending progress bar and time text. It uses the same ids as the
 * incoming block plus delivery_state and sending_indicator. inflate builds the tree and hands it
 * to bind, which checks each child in turn and throws if one is absent.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ChatMessageTimestampOutgoingBlockBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView deliveryState;

    @NonNull
    public final TextView isEdited;

    @NonNull
    public final ImageView pinnedState;

    @NonNull
    public final ProgressBar sendingIndicator;

    @NonNull
    public final TextView time;

    private ChatMessageTimestampOutgoingBlockBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView deliveryState, @NonNull TextView isEdited,
            @NonNull ImageView pinnedState, @NonNull ProgressBar sendingIndicator,
            @NonNull TextView time) {
        this.rootView = rootView;
        this.deliveryState = deliveryState;
        this.isEdited = isEdited;
        this.pinnedState = pinnedState;
        this.sendingIndicator = sendingIndicator;
        this.time = time;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ChatMessageTimestampOutgoingBlockBinding inflate(
            @NonNull LayoutInflater inflater) {
        // Detached inflation: no parent, so no container layout params on the root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ChatMessageTimestampOutgoingBlockBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching so the returned view is the layout's root, then adds it to
        // parent only on request; attachToParent true with a null parent throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.chat_message_timestamp_outgoing_block, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ChatMessageTimestampOutgoingBlockBinding bind(@NonNull View rootView) {
        // The first required view that is missing is reported by its id.
        int id;
        // Five lookups run in order delivery_state, is_edited, pinned_state, sending_indicator,
        // time, and each miss exits the block with id set to that lookup. The final cast requires
        // rootView to be a LinearLayout, otherwise ClassCastException.
        missingId: {
            id = R.id.delivery_state;
            ImageView deliveryState = ViewBindings.findChildViewById(rootView, id);
            if (deliveryState == null) {
                break missingId;
            }

            id = R.id.is_edited;
            TextView isEdited = ViewBindings.findChildViewById(rootView, id);
            if (isEdited == null) {
                break missingId;
            }

            id = R.id.pinned_state;
            ImageView pinnedState = ViewBindings.findChildViewById(rootView, id);
            if (pinnedState == null) {
                break missingId;
            }

            id = R.id.sending_indicator;
            ProgressBar sendingIndicator = ViewBindings.findChildViewById(rootView, id);
            if (sendingIndicator == null) {
                break missingId;
            }

            id = R.id.time;
            TextView time = ViewBindings.findChildViewById(rootView, id);
            if (time == null) {
                break missingId;
            }

            return new ChatMessageTimestampOutgoingBlockBinding((LinearLayout) rootView,
                    deliveryState, isEdited, pinnedState, sendingIndicator, time);
        }
        // Only the first missing id is named: with sending_indicator and time both absent the
        // message names sending_indicator, and a layout change adding a required view needs a
        // matching lookup here.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
