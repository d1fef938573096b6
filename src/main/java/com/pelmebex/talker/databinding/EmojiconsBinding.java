/*
 * Binds the emojicons layout to final fields: a SmartTabLayout, a backspace ImageView, a
 * ViewPager, a LinearLayout tab strip, a recent-items label, and a RelativeLayout root. inflate
 * creates the view tree and passes its root to bind. bind resolves each child by its
 * underscore-style resource ID (for example, R.id.emoji_tabs for emojiTabs). It builds the binding
 * only when all five children are present.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.pelmebex.talker.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

public final class EmojiconsBinding implements ViewBinding {
    public final SmartTabLayout emojiTabs;
    public final ImageView emojisBackspace;
    public final ViewPager emojisPager;
    public final LinearLayout emojisTab;
    public final TextView recentLabel;
    /**
     * Returned by getRoot; not looked up, but taken directly from the view given to bind.
     */
    private final RelativeLayout rootView;

    private EmojiconsBinding(RelativeLayout rootView, SmartTabLayout emojiTabs, ImageView emojisBackspace, ViewPager emojisPager, LinearLayout emojisTab, TextView recentLabel) {
        this.rootView = rootView;
        this.emojiTabs = emojiTabs;
        this.emojisBackspace = emojisBackspace;
        this.emojisPager = emojisPager;
        this.emojisTab = emojisTab;
        this.recentLabel = recentLabel;
    }

    @Override // androidx.viewbinding.ViewBinding
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    public static EmojiconsBinding inflate(LayoutInflater inflater) {
        // Uses no parent, so the inflated root is detached and carries no container layout params.
        return inflate(inflater, null, false);
    }

    public static EmojiconsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent only provides layout params during inflation; addView attaches the root when
        // attachToParent is true, which then requires a non-null parent.
        View root = inflater.inflate(R.layout.emojicons, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static EmojiconsBinding bind(View rootView) {
        // id holds the ID under lookup at each step, so the exception names the first missing
        // child; if emoji_tabs and emojis_backspace are found but emojis_pager is not, the message
        // names R.id.emojis_pager.
        int id = R.id.emoji_tabs;
        SmartTabLayout emojiTabs = (SmartTabLayout) ViewBindings.findChildViewById(rootView, R.id.emoji_tabs);
        if (emojiTabs != null) {
            id = R.id.emojis_backspace;
            ImageView emojisBackspace = (ImageView) ViewBindings.findChildViewById(rootView, R.id.emojis_backspace);
            if (emojisBackspace != null) {
                id = R.id.emojis_pager;
                ViewPager emojisPager = (ViewPager) ViewBindings.findChildViewById(rootView, R.id.emojis_pager);
                if (emojisPager != null) {
                    id = R.id.emojis_tab;
                    LinearLayout emojisTab = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.emojis_tab);
                    if (emojisTab != null) {
                        id = R.id.recentLabel;
                        TextView recentLabel = (TextView) ViewBindings.findChildViewById(rootView, R.id.recentLabel);
                        if (recentLabel != null) {
                            // Reached only after all five lookups succeed; the root must be a
                            // RelativeLayout for this cast to succeed.
                            return new EmojiconsBinding((RelativeLayout) rootView, emojiTabs, emojisBackspace, emojisPager, emojisTab, recentLabel);
                        }
                    }
                }
            }
        }
        // getResourceName expands the recorded numeric ID into its package:type/entry name for the
        // error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
