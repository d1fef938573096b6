/*
 * Wraps the emojicon_grid layout, whose root is itself a GridView, so there is nothing to look up.
 * The binding stores that single view twice, as the root and as EmojiGridView.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewbinding.ViewBinding;

import com.pelmebex.talker.R;

public final class EmojiconGridBinding implements ViewBinding {
    private final GridView rootView;
    /**
     * The same GridView object that getRoot returns.
     */
    public final GridView EmojiGridView;

    private EmojiconGridBinding(GridView rootView, GridView emojiGridView) {
        this.rootView = rootView;
        this.EmojiGridView = emojiGridView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public GridView getRoot() {
        return this.rootView;
    }

    public static EmojiconGridBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static EmojiconGridBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.emojicon_grid, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static EmojiconGridBinding bind(View rootView) {
        // A null root is rejected with a NullPointerException whose message is "rootView"; a
        // non-null root that is not a GridView fails the cast instead.
        if (rootView != null) {
            GridView gridView = (GridView) rootView;
            return new EmojiconGridBinding(gridView, gridView);
        }
        throw new NullPointerException("rootView");
    }
}
