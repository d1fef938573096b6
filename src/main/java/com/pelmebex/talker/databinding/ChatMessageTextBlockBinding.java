/*
 * Holds the text-block layout's root LinearLayout and its three required children: the link-block
 * stub, the expander text and the message text. Both inflate methods funnel into bind, which looks
 * each child up by id and either builds the binding or throws naming the first missing id.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.AutoLinksTextView;

public final class ChatMessageTextBlockBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ViewStub chatMessageLinkBlock;

    @NonNull
    public final TextView messageExpander;

    @NonNull
    public final AutoLinksTextView messageText;

    private ChatMessageTextBlockBinding(@NonNull LinearLayout rootView,
            @NonNull ViewStub chatMessageLinkBlock, @NonNull TextView messageExpander,
            @NonNull AutoLinksTextView messageText) {
        this.rootView = rootView;
        this.chatMessageLinkBlock = chatMessageLinkBlock;
        this.messageExpander = messageExpander;
        this.messageText = messageText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ChatMessageTextBlockBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ChatMessageTextBlockBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; attaching is done by hand below, so root is
        // always the layout's own root view. attachToParent true with a null parent throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.chat_message_text_block, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ChatMessageTextBlockBinding bind(@NonNull View rootView) {
        // The first required view that is missing is reported by its id.
        int id;
        // Lookups run in field order and the block is left at the first miss. rootView must be a
        // LinearLayout, or the cast at the end throws ClassCastException.
        missingId: {
            id = R.id.chat_message_link_block;
            ViewStub chatMessageLinkBlock = ViewBindings.findChildViewById(rootView, id);
            if (chatMessageLinkBlock == null) {
                break missingId;
            }

            id = R.id.message_expander;
            TextView messageExpander = ViewBindings.findChildViewById(rootView, id);
            if (messageExpander == null) {
                break missingId;
            }

            id = R.id.message_text;
            AutoLinksTextView messageText = ViewBindings.findChildViewById(rootView, id);
            if (messageText == null) {
                break missingId;
            }

            return new ChatMessageTextBlockBinding((LinearLayout) rootView, chatMessageLinkBlock,
                    messageExpander, messageText);
        }
        // id still holds the failed lookup: if message_expander is absent, the error names that
        // resource even when message_text is absent too.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
