/*
 * Gives typed, final references to the required views of the fragment_call_incoming layout.
 * inflate builds the tree from that layout and passes its root to bind, and bind can also be
 * called directly on an inflated root. bind checks thirteen ids one after another, throws at the
 * first one that is absent, and otherwise hands every view to the private constructor. Here
 * holdButton and qualityButton are TwoStateImageButton rather than the ImageView used for those
 * names in FragmentCallBinding.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;
import ellevio.ui.elements.CallAnswerDeclineWidget;
import ellevio.ui.elements.TwoStateImageButton;

/**
 * A binding can be created only through bind or inflate, because the constructor is private; its
 * fields never change after that.
 */
public final class FragmentCallIncomingBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * First in bind's check order, so if it is absent the error names it even when other views are
     * missing as well.
     */
    @NonNull
    public final CallAnswerDeclineWidget callAcceptDecline;

    @NonNull
    public final TextView callStatus;

    @NonNull
    public final MaterialAvatarView contactAvatar;

    /**
     * Looked up here but has no counterpart in FragmentCallBinding, whose contact panel binds only
     * department, name, number and position.
     */
    @NonNull
    public final TextView contactCompany;

    @NonNull
    public final TextView contactDepartment;

    @NonNull
    public final TextView contactName;

    @NonNull
    public final TextView contactNumber;

    @NonNull
    public final TextView contactPosition;

    @NonNull
    public final TextView declineWithMessage;

    @NonNull
    public final TwoStateImageButton hideButton;

    @NonNull
    public final TwoStateImageButton holdButton;

    @NonNull
    public final TwoStateImageButton qualityButton;

    @NonNull
    public final TwoStateImageButton remindMeButton;

    /**
     * Stores its arguments as given; the order must match bind's new-expression, because the seven
     * TextView and four TwoStateImageButton parameters could be swapped with one another without a
     * compile error.
     */
    private FragmentCallIncomingBinding(@NonNull LinearLayout rootView,
            @NonNull CallAnswerDeclineWidget callAcceptDecline, @NonNull TextView callStatus,
            @NonNull MaterialAvatarView contactAvatar, @NonNull TextView contactCompany,
            @NonNull TextView contactDepartment, @NonNull TextView contactName,
            @NonNull TextView contactNumber, @NonNull TextView contactPosition,
            @NonNull TextView declineWithMessage, @NonNull TwoStateImageButton hideButton,
            @NonNull TwoStateImageButton holdButton, @NonNull TwoStateImageButton qualityButton,
            @NonNull TwoStateImageButton remindMeButton) {
        this.rootView = rootView;
        this.callAcceptDecline = callAcceptDecline;
        this.callStatus = callStatus;
        this.contactAvatar = contactAvatar;
        this.contactCompany = contactCompany;
        this.contactDepartment = contactDepartment;
        this.contactName = contactName;
        this.contactNumber = contactNumber;
        this.contactPosition = contactPosition;
        this.declineWithMessage = declineWithMessage;
        this.hideButton = hideButton;
        this.holdButton = holdButton;
        this.qualityButton = qualityButton;
        this.remindMeButton = remindMeButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCallIncomingBinding inflate(@NonNull LayoutInflater inflater) {
        // Leaves the root detached and without container layout parameters; the caller adds
        // getRoot() to a view hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentCallIncomingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Uses parent only to build layout parameters; attaching here would make inflate return
        // parent instead of the new root.
        View root = inflater.inflate(R.layout.fragment_call_incoming, parent, false);
        // attachToParent true requires a non-null parent, because addView is called on it; the
        // view is added before bind runs, so a missing id throws after the root is already
        // attached.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentCallIncomingBinding bind(@NonNull View rootView) {
        // Set before each lookup and read after the labeled block, so on a break it holds the id
        // that was not found.
        int id;
        missingId: {
            id = R.id.callAcceptDecline;
            // Returns the view under rootView with this id, cast to the variable's type, or null
            // when there is none.
            CallAnswerDeclineWidget callAcceptDecline = ViewBindings.findChildViewById(rootView, id);
            if (callAcceptDecline == null) {
                break missingId;
            }

            id = R.id.callStatus;
            TextView callStatus = ViewBindings.findChildViewById(rootView, id);
            if (callStatus == null) {
                break missingId;
            }

            id = R.id.contactAvatar;
            MaterialAvatarView contactAvatar = ViewBindings.findChildViewById(rootView, id);
            if (contactAvatar == null) {
                break missingId;
            }

            id = R.id.contactCompany;
            TextView contactCompany = ViewBindings.findChildViewById(rootView, id);
            if (contactCompany == null) {
                break missingId;
            }

            id = R.id.contactDepartment;
            TextView contactDepartment = ViewBindings.findChildViewById(rootView, id);
            if (contactDepartment == null) {
                break missingId;
            }

            id = R.id.contactName;
            TextView contactName = ViewBindings.findChildViewById(rootView, id);
            if (contactName == null) {
                break missingId;
            }

            id = R.id.contactNumber;
            TextView contactNumber = ViewBindings.findChildViewById(rootView, id);
            if (contactNumber == null) {
                break missingId;
            }

            id = R.id.contactPosition;
            TextView contactPosition = ViewBindings.findChildViewById(rootView, id);
            if (contactPosition == null) {
                break missingId;
            }

            id = R.id.declineWithMessage;
            TextView declineWithMessage = ViewBindings.findChildViewById(rootView, id);
            if (declineWithMessage == null) {
                break missingId;
            }

            // If only hideButton is absent, the nine lookups before it pass and this break leaves
            // id at R.id.hideButton.
            id = R.id.hideButton;
            TwoStateImageButton hideButton = ViewBindings.findChildViewById(rootView, id);
            if (hideButton == null) {
                break missingId;
            }

            id = R.id.holdButton;
            TwoStateImageButton holdButton = ViewBindings.findChildViewById(rootView, id);
            if (holdButton == null) {
                break missingId;
            }

            id = R.id.qualityButton;
            TwoStateImageButton qualityButton = ViewBindings.findChildViewById(rootView, id);
            if (qualityButton == null) {
                break missingId;
            }

            id = R.id.remindMeButton;
            TwoStateImageButton remindMeButton = ViewBindings.findChildViewById(rootView, id);
            if (remindMeButton == null) {
                break missingId;
            }

            // Reached only after all thirteen lookups succeed; a root that is not a LinearLayout
            // fails here with ClassCastException.
            return new FragmentCallIncomingBinding((LinearLayout) rootView, callAcceptDecline,
                    callStatus, contactAvatar, contactCompany, contactDepartment, contactName,
                    contactNumber, contactPosition, declineWithMessage, hideButton, holdButton,
                    qualityButton, remindMeButton);
        }
        // For example, a missing hideButton gives "Missing required view with ID:
        // com.pelmebex.talker:id/hideButton".
        String missingId = rootView.getResources().getResourceName(id);
        // Only the first missing id in check order is reported, because the block is left at the
        // first null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
