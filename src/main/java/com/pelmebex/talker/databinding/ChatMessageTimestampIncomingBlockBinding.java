/*
 * Holds the incoming timestamp layout's root LinearLayout and its required edited label, pinned
 * icon and time text. Inflation and binding share one path: inflate builds the view tree and bind
 * checks that every child is present before building the binding.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ChatMessageTimestampIncomingBlockBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView isEdited;

    @NonNull
    public final ImageView pinnedState;

    @NonNull
    public final TextView time;

    private ChatMessageTimestampIncomingBlockBinding(@NonNull LinearLayout rootView,
            @NonNull TextView isEdited, @NonNull ImageView pinnedState, @NonNull TextView time) {
        this.rootView = rootView;
        this.isEdited = isEdited;
        this.pinnedState = pinnedState;
        this.time = time;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ChatMessageTimestampIncomingBlockBinding inflate(
            @NonNull LayoutInflater inflater) {
        // With no parent the root has no container layout params and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ChatMessageTimestampIncomingBlockBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the layout's own root comes back; adding it to parent is done
        // only when requested, and a null parent with attachToParent true throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.chat_message_timestamp_incoming_block, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ChatMessageTimestampIncomingBlockBinding bind(@NonNull View rootView) {
        // The first required view that is missing is reported by its id.
        int id;
        // Order of lookups is is_edited, pinned_state, time; a cast of rootView to LinearLayout at
        // the end throws ClassCastException for any other root type.
        missingId: {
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

            id = R.id.time;
            TextView time = ViewBindings.findChildViewById(rootView, id);
            if (time == null) {
                break missingId;
            }

            return new ChatMessageTimestampIncomingBlockBinding((LinearLayout) rootView, isEdited,
                    pinnedState, time);
        }
        // If both pinned_state and time are absent, only pinned_state is reported, since the
        // search stops at the first gap.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
