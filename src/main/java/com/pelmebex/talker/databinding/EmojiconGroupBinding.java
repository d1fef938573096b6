/*
 * Wraps the emojicon_group layout, whose root is an ImageView, so the binding holds that one view
 * as both the root and the icon field. No child lookups occur.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewbinding.ViewBinding;

import com.pelmebex.talker.R;

public final class EmojiconGroupBinding implements ViewBinding {
    private final ImageView rootView;
    /**
     * The same ImageView object that getRoot returns.
     */
    public final ImageView icon;

    private EmojiconGroupBinding(ImageView rootView, ImageView icon) {
        this.rootView = rootView;
        this.icon = icon;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ImageView getRoot() {
        return this.rootView;
    }

    public static EmojiconGroupBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static EmojiconGroupBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.emojicon_group, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static EmojiconGroupBinding bind(View rootView) {
        // A null root raises a NullPointerException with message "rootView"; a root that is not an
        // ImageView fails the cast below.
        if (rootView != null) {
            ImageView imageView = (ImageView) rootView;
            return new EmojiconGroupBinding(imageView, imageView);
        }
        throw new NullPointerException("rootView");
    }
}
