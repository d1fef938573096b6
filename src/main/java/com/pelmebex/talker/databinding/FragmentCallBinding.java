/*
 * Wraps the views of the fragment_call layout in one object whose public final fields give typed
 * access to each required child, so callers avoid repeated id lookups. Both inflate overloads
 * build the view tree from R.layout.fragment_call and hand its root to bind, which can also be
 * called on its own with an already inflated root. bind looks up each required id in a fixed
 * order, stops at the first miss and throws, and otherwise passes all found views to the private
 * constructor. The included primaryCallView part is exposed as its own ViewCallPrimaryItemBinding
 * rather than as a raw view. Once built, a binding never changes which views it refers to.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;
import ellevio.ui.elements.BoundFrameLayout;
import ellevio.ui.elements.TriStateImageButton;
import ellevio.ui.elements.TwoStateImageButton;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private;
 * every field is final and is set once there.
 */
public final class FragmentCallBinding implements ViewBinding {
    /**
     * Holds the view given to bind and is exposed only through getRoot; bind casts it to
     * LinearLayout, so a root of another class fails with ClassCastException, but only after all
     * thirty child lookups have passed.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout bottomPanel;

    @NonNull
    public final ImageView callEndButton;

    @NonNull
    public final TriStateImageButton callRecordButton;

    @NonNull
    public final TextView callStatus;

    @NonNull
    public final RecyclerView callsListView;

    @NonNull
    public final LinearLayout connectionWaiting;

    @NonNull
    public final MaterialAvatarView contactAvatar;

    @NonNull
    public final TextView contactDepartment;

    @NonNull
    public final RelativeLayout contactInfoPanel;

    @NonNull
    public final TextView contactName;

    @NonNull
    public final TextView contactNumber;

    @NonNull
    public final TextView contactPosition;

    @NonNull
    public final TriStateImageButton flipButton;

    /**
     * Bound as a plain ImageView here, while FragmentCallIncomingBinding binds its holdButton as a
     * TwoStateImageButton, so the same id name maps to a different class in each layout.
     */
    @NonNull
    public final ImageView holdButton;

    @NonNull
    public final GridLayout inCallButtons;

    @NonNull
    public final ImageView keypadButton;

    @NonNull
    public final TextView keypadHideButton;

    @NonNull
    public final TriStateImageButton messageButton;

    @NonNull
    public final ImageView moreButton;

    @NonNull
    public final LinearLayout multicallPanel;

    @NonNull
    public final TriStateImageButton muteButton;

    @NonNull
    public final RelativeLayout numpadFragment;

    @NonNull
    public final TextView numpadInput;

    @NonNull
    public final BoundFrameLayout numpadKeysPanel;

    @NonNull
    public final GridView numpadView;

    /**
     * Unlike the other fields, this holds a nested binding built by
     * ViewCallPrimaryItemBinding.bind over the view found under R.id.primaryCallView; the views
     * inside that included part are reached through its fields.
     */
    @NonNull
    public final ViewCallPrimaryItemBinding primaryCallView;

    @NonNull
    public final ImageView qualityButton;

    @NonNull
    public final TwoStateImageButton soundButton;

    @NonNull
    public final LinearLayout statusPanel;

    @NonNull
    public final TriStateImageButton transferButton;

    /**
     * Stores its arguments as given without null checks, relying on bind to have rejected misses
     * first. Parameter order must match bind's final new-expression: there are seven TextView and
     * five TriStateImageButton parameters, and swapping two of the same type would still compile
     * yet wire the wrong view to a field.
     */
    private FragmentCallBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomPanel,
            @NonNull ImageView callEndButton, @NonNull TriStateImageButton callRecordButton,
            @NonNull TextView callStatus, @NonNull RecyclerView callsListView,
            @NonNull LinearLayout connectionWaiting, @NonNull MaterialAvatarView contactAvatar,
            @NonNull TextView contactDepartment, @NonNull RelativeLayout contactInfoPanel,
            @NonNull TextView contactName, @NonNull TextView contactNumber,
            @NonNull TextView contactPosition, @NonNull TriStateImageButton flipButton,
            @NonNull ImageView holdButton, @NonNull GridLayout inCallButtons,
            @NonNull ImageView keypadButton, @NonNull TextView keypadHideButton,
            @NonNull TriStateImageButton messageButton, @NonNull ImageView moreButton,
            @NonNull LinearLayout multicallPanel, @NonNull TriStateImageButton muteButton,
            @NonNull RelativeLayout numpadFragment, @NonNull TextView numpadInput,
            @NonNull BoundFrameLayout numpadKeysPanel, @NonNull GridView numpadView,
            @NonNull ViewCallPrimaryItemBinding primaryCallView, @NonNull ImageView qualityButton,
            @NonNull TwoStateImageButton soundButton, @NonNull LinearLayout statusPanel,
            @NonNull TriStateImageButton transferButton) {
        this.rootView = rootView;
        this.bottomPanel = bottomPanel;
        this.callEndButton = callEndButton;
        this.callRecordButton = callRecordButton;
        this.callStatus = callStatus;
        this.callsListView = callsListView;
        this.connectionWaiting = connectionWaiting;
        this.contactAvatar = contactAvatar;
        this.contactDepartment = contactDepartment;
        this.contactInfoPanel = contactInfoPanel;
        this.contactName = contactName;
        this.contactNumber = contactNumber;
        this.contactPosition = contactPosition;
        this.flipButton = flipButton;
        this.holdButton = holdButton;
        this.inCallButtons = inCallButtons;
        this.keypadButton = keypadButton;
        this.keypadHideButton = keypadHideButton;
        this.messageButton = messageButton;
        this.moreButton = moreButton;
        this.multicallPanel = multicallPanel;
        this.muteButton = muteButton;
        this.numpadFragment = numpadFragment;
        this.numpadInput = numpadInput;
        this.numpadKeysPanel = numpadKeysPanel;
        this.numpadView = numpadView;
        this.primaryCallView = primaryCallView;
        this.qualityButton = qualityButton;
        this.soundButton = soundButton;
        this.statusPanel = statusPanel;
        this.transferButton = transferButton;
    }

    /**
     * Returns the same view given to bind; for bindings made by inflate this is the newly inflated
     * top LinearLayout, whether or not it was attached to parent.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root gets no layout parameters from a container and is
     * left detached; the caller must add getRoot() to a hierarchy itself.
     */
    @NonNull
    public static FragmentCallBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentCallBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach set to false lets the inflater build layout parameters suited
        // to parent from the layout_* attributes without attaching; attaching inside inflate would
        // make it return parent instead of the new root that bind needs.
        View root = inflater.inflate(R.layout.fragment_call, parent, false);
        // parent must be non-null whenever attachToParent is true, since addView is called on it;
        // with attachToParent false, a null parent is allowed.
        if (attachToParent) {
            parent.addView(root);
        }
        // addView runs before bind, so if a required id is missing, the exception is thrown after
        // the new root is already in parent.
        return bind(root);
    }

    @NonNull
    public static FragmentCallBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that, after a break, it still holds the id of the
        // lookup that failed; each step sets it before searching.
        int id;
        // Lookups run in a fixed order and stop at the first miss: if bottomPanel and
        // callEndButton are found but callRecordButton is not, the break leaves id equal to
        // R.id.callRecordButton, and any later missing views are not reported.
        missingId: {
            id = R.id.bottomPanel;
            // findChildViewById searches the views under rootView for the id and returns the match
            // typed to the variable, or null if there is none; a match of a different class fails
            // with ClassCastException at this assignment rather than returning null.
            LinearLayout bottomPanel = ViewBindings.findChildViewById(rootView, id);
            if (bottomPanel == null) {
                break missingId;
            }

            id = R.id.callEndButton;
            ImageView callEndButton = ViewBindings.findChildViewById(rootView, id);
            if (callEndButton == null) {
                break missingId;
            }

            id = R.id.callRecordButton;
            TriStateImageButton callRecordButton = ViewBindings.findChildViewById(rootView, id);
            if (callRecordButton == null) {
                break missingId;
            }

            id = R.id.callStatus;
            TextView callStatus = ViewBindings.findChildViewById(rootView, id);
            if (callStatus == null) {
                break missingId;
            }

            id = R.id.callsListView;
            RecyclerView callsListView = ViewBindings.findChildViewById(rootView, id);
            if (callsListView == null) {
                break missingId;
            }

            id = R.id.connectionWaiting;
            LinearLayout connectionWaiting = ViewBindings.findChildViewById(rootView, id);
            if (connectionWaiting == null) {
                break missingId;
            }

            id = R.id.contactAvatar;
            MaterialAvatarView contactAvatar = ViewBindings.findChildViewById(rootView, id);
            if (contactAvatar == null) {
                break missingId;
            }

            id = R.id.contactDepartment;
            TextView contactDepartment = ViewBindings.findChildViewById(rootView, id);
            if (contactDepartment == null) {
                break missingId;
            }

            id = R.id.contactInfoPanel;
            RelativeLayout contactInfoPanel = ViewBindings.findChildViewById(rootView, id);
            if (contactInfoPanel == null) {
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

            id = R.id.flipButton;
            TriStateImageButton flipButton = ViewBindings.findChildViewById(rootView, id);
            if (flipButton == null) {
                break missingId;
            }

            id = R.id.holdButton;
            ImageView holdButton = ViewBindings.findChildViewById(rootView, id);
            if (holdButton == null) {
                break missingId;
            }

            id = R.id.inCallButtons;
            GridLayout inCallButtons = ViewBindings.findChildViewById(rootView, id);
            if (inCallButtons == null) {
                break missingId;
            }

            id = R.id.keypadButton;
            ImageView keypadButton = ViewBindings.findChildViewById(rootView, id);
            if (keypadButton == null) {
                break missingId;
            }

            id = R.id.keypadHideButton;
            TextView keypadHideButton = ViewBindings.findChildViewById(rootView, id);
            if (keypadHideButton == null) {
                break missingId;
            }

            id = R.id.messageButton;
            TriStateImageButton messageButton = ViewBindings.findChildViewById(rootView, id);
            if (messageButton == null) {
                break missingId;
            }

            id = R.id.moreButton;
            ImageView moreButton = ViewBindings.findChildViewById(rootView, id);
            if (moreButton == null) {
                break missingId;
            }

            id = R.id.multicallPanel;
            LinearLayout multicallPanel = ViewBindings.findChildViewById(rootView, id);
            if (multicallPanel == null) {
                break missingId;
            }

            id = R.id.muteButton;
            TriStateImageButton muteButton = ViewBindings.findChildViewById(rootView, id);
            if (muteButton == null) {
                break missingId;
            }

            id = R.id.numpadFragment;
            RelativeLayout numpadFragment = ViewBindings.findChildViewById(rootView, id);
            if (numpadFragment == null) {
                break missingId;
            }

            id = R.id.numpadInput;
            TextView numpadInput = ViewBindings.findChildViewById(rootView, id);
            if (numpadInput == null) {
                break missingId;
            }

            id = R.id.numpadKeysPanel;
            BoundFrameLayout numpadKeysPanel = ViewBindings.findChildViewById(rootView, id);
            if (numpadKeysPanel == null) {
                break missingId;
            }

            id = R.id.numpadView;
            GridView numpadView = ViewBindings.findChildViewById(rootView, id);
            if (numpadView == null) {
                break missingId;
            }

            id = R.id.primaryCallView;
            // Kept as a plain View because only its presence is checked here; typed access to its
            // contents comes from the binding built next.
            View primaryCallView = ViewBindings.findChildViewById(rootView, id);
            if (primaryCallView == null) {
                break missingId;
            }
            // The included part is bound as soon as it is found, before the remaining checks; id
            // is not changed by this step, so the message built below can only name ids checked in
            // this method.
            ViewCallPrimaryItemBinding primaryCallBinding = ViewCallPrimaryItemBinding.bind(primaryCallView);

            id = R.id.qualityButton;
            ImageView qualityButton = ViewBindings.findChildViewById(rootView, id);
            if (qualityButton == null) {
                break missingId;
            }

            id = R.id.soundButton;
            TwoStateImageButton soundButton = ViewBindings.findChildViewById(rootView, id);
            if (soundButton == null) {
                break missingId;
            }

            id = R.id.statusPanel;
            LinearLayout statusPanel = ViewBindings.findChildViewById(rootView, id);
            if (statusPanel == null) {
                break missingId;
            }

            id = R.id.transferButton;
            TriStateImageButton transferButton = ViewBindings.findChildViewById(rootView, id);
            if (transferButton == null) {
                break missingId;
            }

            // Reached only when all thirty lookups returned non-null views, so every field of the
            // result is set; the cast is the last check made on the root.
            return new FragmentCallBinding((LinearLayout) rootView, bottomPanel, callEndButton,
                    callRecordButton, callStatus, callsListView, connectionWaiting, contactAvatar,
                    contactDepartment, contactInfoPanel, contactName, contactNumber, contactPosition,
                    flipButton, holdButton, inCallButtons, keypadButton, keypadHideButton,
                    messageButton, moreButton, multicallPanel, muteButton, numpadFragment,
                    numpadInput, numpadKeysPanel, numpadView, primaryCallBinding, qualityButton,
                    soundButton, statusPanel, transferButton);
        }
        // Reached only through break. getResourceName yields "package:type/entry", so a missing
        // callStatus gives "Missing required view with ID: com.pelmebex.talker:id/callStatus".
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means callers never receive a partly filled binding;
        // the resource name is resolved only on this failure path.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
