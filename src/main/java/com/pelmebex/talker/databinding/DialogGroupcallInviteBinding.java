/*
 * Binds the dialog_groupcall_invite layout's views to final fields: two buttons, a message, a
 * waiting ProgressBar, a NestedScrollView, and several LinearLayout panels, including the left and
 * right spacers. inflate creates the tree and passes the root to bind. bind checks each required
 * child in a fixed order and builds the instance only when all are found. Otherwise it throws a
 * NullPointerException naming the first absent ID.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class DialogGroupcallInviteBinding implements ViewBinding {
    public final Button button1;
    public final Button button2;
    public final LinearLayout contentPanel;
    public final LinearLayout leftSpacer;
    public final TextView message;
    public final LinearLayout parentPanel;
    public final LinearLayout rightSpacer;
    public final NestedScrollView scrollView;
    public final ProgressBar waitingProgress;
    /**
     * Returned by getRoot; the same LinearLayout object is also exposed as parentPanel.
     */
    private final LinearLayout rootView;

    private DialogGroupcallInviteBinding(LinearLayout rootView, Button button1, Button button2, LinearLayout contentPanel, LinearLayout leftSpacer, TextView message, LinearLayout parentPanel, LinearLayout rightSpacer, NestedScrollView scrollView, ProgressBar waitingProgress) {
        this.rootView = rootView;
        this.button1 = button1;
        this.button2 = button2;
        this.contentPanel = contentPanel;
        this.leftSpacer = leftSpacer;
        this.message = message;
        this.parentPanel = parentPanel;
        this.rightSpacer = rightSpacer;
        this.scrollView = scrollView;
        this.waitingProgress = waitingProgress;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static DialogGroupcallInviteBinding inflate(LayoutInflater inflater) {
        // Passes a null parent, so the root is inflated detached and without container layout
        // params.
        return inflate(inflater, null, false);
    }

    public static DialogGroupcallInviteBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach is always false here so the inflater only derives layout params from parent;
        // attaching is done separately by addView when attachToParent is true, which then requires
        // parent to be non-null.
        View root = inflater.inflate(R.layout.dialog_groupcall_invite, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogGroupcallInviteBinding bind(View rootView) {
        // id is updated before every lookup so that, when any lookup yields null, the code falls
        // through to the throw with the ID that failed; for example, with button1 through
        // leftSpacer present but message absent, the error names R.id.message.
        int id = R.id.button1;
        Button button1 = (Button) ViewBindings.findChildViewById(rootView, R.id.button1);
        if (button1 != null) {
            id = R.id.button2;
            Button button2 = (Button) ViewBindings.findChildViewById(rootView, R.id.button2);
            if (button2 != null) {
                id = R.id.contentPanel;
                LinearLayout contentPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.contentPanel);
                if (contentPanel != null) {
                    id = R.id.leftSpacer;
                    LinearLayout leftSpacer = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.leftSpacer);
                    if (leftSpacer != null) {
                        id = R.id.message;
                        TextView message = (TextView) ViewBindings.findChildViewById(rootView, R.id.message);
                        if (message != null) {
                            // Not looked up: parentPanel is the root cast to LinearLayout, since
                            // findChildViewById searches only child views; a root of another type
                            // fails this cast.
                            LinearLayout parentPanel = (LinearLayout) rootView;
                            id = R.id.rightSpacer;
                            LinearLayout rightSpacer = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.rightSpacer);
                            if (rightSpacer != null) {
                                id = R.id.scrollView;
                                NestedScrollView scrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, R.id.scrollView);
                                if (scrollView != null) {
                                    id = R.id.waitingProgress;
                                    ProgressBar waitingProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, R.id.waitingProgress);
                                    if (waitingProgress != null) {
                                        // Reached only when all eight child lookups succeed.
                                        return new DialogGroupcallInviteBinding((LinearLayout) rootView, button1, button2, contentPanel, leftSpacer, message, parentPanel, rightSpacer, scrollView, waitingProgress);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Resources.getResourceName turns the recorded numeric ID into its package:type/entry name
        // for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
