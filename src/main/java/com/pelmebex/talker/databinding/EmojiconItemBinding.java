/*
 * Wraps the emojicon_item layout, whose root is an EmojiconTextView. The binding holds only that
 * root, exposed through getRoot, and has no child fields.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.pelmebex.talker.R;
import com.rockerhieu.emojicon.elements.EmojiconTextView;

public final class EmojiconItemBinding implements ViewBinding {
    private final EmojiconTextView rootView;

    private EmojiconItemBinding(EmojiconTextView rootView) {
        this.rootView = rootView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public EmojiconTextView getRoot() {
        return this.rootView;
    }

    public static EmojiconItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static EmojiconItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.emojicon_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static EmojiconItemBinding bind(View rootView) {
        // A null root raises a NullPointerException with message "rootView"; any other type fails
        // the cast to EmojiconTextView.
        if (rootView != null) {
            return new EmojiconItemBinding((EmojiconTextView) rootView);
        }
        throw new NullPointerException("rootView");
    }
}
