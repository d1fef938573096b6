/*
 * Binds the dialog_custom_alert_yesno layout's views to final fields so callers reach them without
 * their own lookups: two buttons, a message, a title, a NestedScrollView, and the LinearLayout
 * root. Both inflate overloads build the view tree and pass its root to bind. bind looks up each
 * required child and creates the instance through the private constructor. Callers may also call
 * bind directly on a view already inflated from this layout.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class DialogCustomAlertYesnoBinding implements ViewBinding {
    public final Button button1;
    public final Button button2;
    public final TextView message;
    public final LinearLayout parentPanel;
    public final NestedScrollView scrollView;
    /**
     * Returned by getRoot; it is the same object stored in parentPanel.
     */
    private final LinearLayout rootView;
    public final TextView title;

    private DialogCustomAlertYesnoBinding(LinearLayout rootView, Button button1, Button button2, TextView message, LinearLayout parentPanel, NestedScrollView scrollView, TextView title) {
        this.rootView = rootView;
        this.button1 = button1;
        this.button2 = button2;
        this.message = message;
        this.parentPanel = parentPanel;
        this.scrollView = scrollView;
        this.title = title;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static DialogCustomAlertYesnoBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    public static DialogCustomAlertYesnoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent is passed with attach set to false so the inflater can build layout params
        // for the root without adding it; the addView below attaches it only when asked, which
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_custom_alert_yesno, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogCustomAlertYesnoBinding bind(View rootView) {
        // id always holds the ID being looked up, so the exception names the first missing view;
        // if both buttons are found but message is not, id is R.id.message when the throw runs.
        int id = R.id.button1;
        Button button1 = (Button) ViewBindings.findChildViewById(rootView, R.id.button1);
        if (button1 != null) {
            id = R.id.button2;
            Button button2 = (Button) ViewBindings.findChildViewById(rootView, R.id.button2);
            if (button2 != null) {
                id = R.id.message;
                TextView message = (TextView) ViewBindings.findChildViewById(rootView, R.id.message);
                if (message != null) {
                    // parentPanel is the root itself, because findChildViewById searches only the
                    // root's descendants; a root that is not a LinearLayout fails this cast.
                    LinearLayout parentPanel = (LinearLayout) rootView;
                    id = R.id.scrollView;
                    NestedScrollView scrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, R.id.scrollView);
                    if (scrollView != null) {
                        id = R.id.title;
                        TextView title = (TextView) ViewBindings.findChildViewById(rootView, R.id.title);
                        if (title != null) {
                            return new DialogCustomAlertYesnoBinding((LinearLayout) rootView, button1, button2, message, parentPanel, scrollView, title);
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
