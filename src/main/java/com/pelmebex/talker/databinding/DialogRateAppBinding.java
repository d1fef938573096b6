/*
 * Binds the dialog_rate_app layout to final fields: a close ImageView, an icon, a rate button, a
 * rate text view, five star ImageViews (star1 to star5), and a FrameLayout root. Either inflate
 * overload creates the view tree and passes its root to bind. bind looks up the nine children in a
 * fixed order: closeButton, icon, rateButton, rateText, then the stars in ascending order. The
 * binding is built only when every lookup succeeds; otherwise bind throws naming the first missing
 * ID.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.MaterialButton;

public final class DialogRateAppBinding implements ViewBinding {
    public final ImageView closeButton;
    public final ImageView icon;
    public final MaterialButton rateButton;
    public final TextView rateText;
    public final ImageView star1;
    public final ImageView star2;
    public final ImageView star3;
    public final ImageView star4;
    public final ImageView star5;
    /**
     * Returned by getRoot; unlike the other fields, it is not found by lookup but is the view
     * passed to bind.
     */
    private final FrameLayout rootView;

    private DialogRateAppBinding(FrameLayout rootView, ImageView closeButton, ImageView icon, MaterialButton rateButton, TextView rateText, ImageView star1, ImageView star2, ImageView star3, ImageView star4, ImageView star5) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.icon = icon;
        this.rateButton = rateButton;
        this.rateText = rateText;
        this.star1 = star1;
        this.star2 = star2;
        this.star3 = star3;
        this.star4 = star4;
        this.star5 = star5;
    }

    @Override // androidx.viewbinding.ViewBinding
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static DialogRateAppBinding inflate(LayoutInflater inflater) {
        // Inflates with a null parent, giving a detached root with no container layout params.
        return inflate(inflater, null, false);
    }

    public static DialogRateAppBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent is only used for layout params during inflation; the root is added to it by
        // addView when attachToParent is true, so parent must then be non-null.
        View root = inflater.inflate(R.layout.dialog_rate_app, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogRateAppBinding bind(View rootView) {
        // id is overwritten before each lookup, so the nested checks fall through to the throw
        // with the ID that failed; for example, if closeButton through star2 are found and star3
        // is missing, id is R.id.star3 and the later stars are never looked up.
        int id = R.id.closeButton;
        ImageView closeButton = (ImageView) ViewBindings.findChildViewById(rootView, R.id.closeButton);
        if (closeButton != null) {
            id = R.id.icon;
            ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.icon);
            if (icon != null) {
                id = R.id.rateButton;
                MaterialButton rateButton = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.rateButton);
                if (rateButton != null) {
                    id = R.id.rateText;
                    TextView rateText = (TextView) ViewBindings.findChildViewById(rootView, R.id.rateText);
                    if (rateText != null) {
                        id = R.id.star1;
                        ImageView star1 = (ImageView) ViewBindings.findChildViewById(rootView, R.id.star1);
                        if (star1 != null) {
                            id = R.id.star2;
                            ImageView star2 = (ImageView) ViewBindings.findChildViewById(rootView, R.id.star2);
                            if (star2 != null) {
                                id = R.id.star3;
                                ImageView star3 = (ImageView) ViewBindings.findChildViewById(rootView, R.id.star3);
                                if (star3 != null) {
                                    id = R.id.star4;
                                    ImageView star4 = (ImageView) ViewBindings.findChildViewById(rootView, R.id.star4);
                                    if (star4 != null) {
                                        id = R.id.star5;
                                        ImageView star5 = (ImageView) ViewBindings.findChildViewById(rootView, R.id.star5);
                                        if (star5 != null) {
                                            // Only reached when all nine lookups returned
                                            // non-null; the root must be a FrameLayout for this
                                            // cast to succeed.
                                            return new DialogRateAppBinding((FrameLayout) rootView, closeButton, icon, rateButton, rateText, star1, star2, star3, star4, star5);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName converts the numeric ID into its package:type/entry name for the error
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
