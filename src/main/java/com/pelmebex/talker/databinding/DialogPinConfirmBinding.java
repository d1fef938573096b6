/*
 * Binds the dialog_pin_confirm layout's views to final fields: a checkbox, a title, a subtitle,
 * and the LinearLayout root, which is also exposed as parentPanel. inflate creates the tree and
 * passes it to bind. bind looks up the three children in order and constructs the binding only if
 * all exist.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class DialogPinConfirmBinding implements ViewBinding {
    public final AppCompatCheckBox checkBox;
    public final LinearLayout parentPanel;
    public final TextView subtitle;
    public final TextView title;
    /**
     * Returned by getRoot; holds the same object as parentPanel.
     */
    private final LinearLayout rootView;

    private DialogPinConfirmBinding(LinearLayout rootView, AppCompatCheckBox checkBox, LinearLayout parentPanel, TextView subtitle, TextView title) {
        this.rootView = rootView;
        this.checkBox = checkBox;
        this.parentPanel = parentPanel;
        this.subtitle = subtitle;
        this.title = title;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static DialogPinConfirmBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogPinConfirmBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; addView below attaches the root when
        // attachToParent is true, which needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_pin_confirm, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogPinConfirmBinding bind(View rootView) {
        // id tracks the current lookup, so a null from checkBox, subtitle or title makes the
        // exception name exactly that ID; if checkBox and subtitle exist but title does not, the
        // message names R.id.title.
        int id = R.id.checkBox;
        AppCompatCheckBox checkBox = (AppCompatCheckBox) ViewBindings.findChildViewById(rootView, R.id.checkBox);
        if (checkBox != null) {
            // The root itself serves as parentPanel because findChildViewById searches only
            // children; a non-LinearLayout root fails this cast.
            LinearLayout parentPanel = (LinearLayout) rootView;
            id = R.id.subtitle;
            TextView subtitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.subtitle);
            if (subtitle != null) {
                id = R.id.title;
                TextView title = (TextView) ViewBindings.findChildViewById(rootView, R.id.title);
                if (title != null) {
                    return new DialogPinConfirmBinding((LinearLayout) rootView, checkBox, parentPanel, subtitle, title);
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
