/*
 * Binds the dialog_rate_app2 layout to final fields: an icon ImageView, rateNo and rateYes
 * buttons, and a FrameLayout root. inflate creates the tree and passes the root to bind. bind
 * requires all three children and throws a NullPointerException naming the first one missing.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.MaterialButton;

public final class DialogRateApp2Binding implements ViewBinding {
    public final ImageView icon;
    public final MaterialButton rateNo;
    public final MaterialButton rateYes;
    private final FrameLayout rootView;

    private DialogRateApp2Binding(FrameLayout rootView, ImageView icon, MaterialButton rateNo, MaterialButton rateYes) {
        this.rootView = rootView;
        this.icon = icon;
        this.rateNo = rateNo;
        this.rateYes = rateYes;
    }

    @Override // androidx.viewbinding.ViewBinding
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static DialogRateApp2Binding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogRateApp2Binding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach is always false so the inflater uses parent only for layout params; addView
        // attaches the root when asked, which needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_rate_app2, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogRateApp2Binding bind(View rootView) {
        // id records each ID before it is looked up; if icon and rateNo exist but rateYes does
        // not, the failure message names R.id.rateYes.
        int id = R.id.icon;
        ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.icon);
        if (icon != null) {
            id = R.id.rateNo;
            MaterialButton rateNo = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.rateNo);
            if (rateNo != null) {
                id = R.id.rateYes;
                MaterialButton rateYes = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.rateYes);
                if (rateYes != null) {
                    // The root must be a FrameLayout, or this cast fails after all lookups
                    // succeed.
                    return new DialogRateApp2Binding((FrameLayout) rootView, icon, rateNo, rateYes);
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
