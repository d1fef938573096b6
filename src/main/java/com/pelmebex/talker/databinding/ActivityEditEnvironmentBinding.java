/*
 * Binds the children of the activity_edit_environment layout to typed fields so an activity can
 * reach them without its own id lookups. Both inflate overloads build the layout and pass its root
 * to bind. bind looks up each required child by id in a fixed order. It then either builds the
 * holder through the private constructor or throws, naming the first child it could not find.
 * Nothing here changes after construction: every field is final and set once, and getRoot returns
 * the LinearLayout that bind received.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.BoundLinearLayout;
import ellevio.ui.elements.OperationButton;

/**
 * Holds final references to fifteen non-null child views plus the root. Instances come only from
 * bind, so a held reference never points at a missing view.
 */
public final class ActivityEditEnvironmentBinding implements ViewBinding {
  /**
   * Private and reached through getRoot; it is the same object bind searched, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BoundLinearLayout contentFrame;

  @NonNull
  public final AppCompatEditText editAB;

  @NonNull
  public final AppCompatEditText editApi;

  @NonNull
  public final AppCompatEditText editAuth;

  @NonNull
  public final AppCompatEditText editFiles;

  @NonNull
  public final AppCompatEditText editMangoLK;

  @NonNull
  public final AppCompatEditText editSip;

  @NonNull
  public final AppCompatEditText editSipAccount;

  @NonNull
  public final AppCompatEditText editSipIp;

  @NonNull
  public final AppCompatEditText editVPBX;

  @NonNull
  public final AppCompatEditText editVkSuvks;

  @NonNull
  public final TextView labelSipIp;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final OperationButton selectServer;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so every argument has already passed the null checks in bind; it only copies
   * references and does no lookups.
   */
  private ActivityEditEnvironmentBinding(@NonNull LinearLayout rootView,
      @NonNull BoundLinearLayout contentFrame, @NonNull AppCompatEditText editAB,
      @NonNull AppCompatEditText editApi, @NonNull AppCompatEditText editAuth,
      @NonNull AppCompatEditText editFiles, @NonNull AppCompatEditText editMangoLK,
      @NonNull AppCompatEditText editSip, @NonNull AppCompatEditText editSipAccount,
      @NonNull AppCompatEditText editSipIp, @NonNull AppCompatEditText editVPBX,
      @NonNull AppCompatEditText editVkSuvks, @NonNull TextView labelSipIp,
      @NonNull ScrollView scrollView, @NonNull OperationButton selectServer,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.editAB = editAB;
    this.editApi = editApi;
    this.editAuth = editAuth;
    this.editFiles = editFiles;
    this.editMangoLK = editMangoLK;
    this.editSip = editSip;
    this.editSipAccount = editSipAccount;
    this.editSipIp = editSipIp;
    this.editVPBX = editVPBX;
    this.editVkSuvks = editVkSuvks;
    this.labelSipIp = labelSipIp;
    this.scrollView = scrollView;
    this.selectServer = selectServer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEditEnvironmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditEnvironmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach forced to false lets the inflater build layout params for that
    // parent while still returning the layout's own root, which bind must search. With true it
    // would return parent instead.
    View root = inflater.inflate(R.layout.activity_edit_environment, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditEnvironmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this block with id left at the failing value, which skips the
    // return and lands on the throw below; reaching the return means every lookup succeeded.
    missingId: {
      id = R.id.contentFrame;
      // findChildViewById searches the descendants of rootView and returns null when none carries
      // this id.
      BoundLinearLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.editAB;
      AppCompatEditText editAB = ViewBindings.findChildViewById(rootView, id);
      if (editAB == null) {
        break missingId;
      }

      id = R.id.editApi;
      AppCompatEditText editApi = ViewBindings.findChildViewById(rootView, id);
      if (editApi == null) {
        break missingId;
      }

      id = R.id.editAuth;
      AppCompatEditText editAuth = ViewBindings.findChildViewById(rootView, id);
      if (editAuth == null) {
        break missingId;
      }

      id = R.id.editFiles;
      AppCompatEditText editFiles = ViewBindings.findChildViewById(rootView, id);
      if (editFiles == null) {
        break missingId;
      }

      id = R.id.editMangoLK;
      AppCompatEditText editMangoLK = ViewBindings.findChildViewById(rootView, id);
      if (editMangoLK == null) {
        break missingId;
      }

      id = R.id.editSip;
      AppCompatEditText editSip = ViewBindings.findChildViewById(rootView, id);
      if (editSip == null) {
        break missingId;
      }

      id = R.id.editSipAccount;
      AppCompatEditText editSipAccount = ViewBindings.findChildViewById(rootView, id);
      if (editSipAccount == null) {
        break missingId;
      }

      id = R.id.editSipIp;
      AppCompatEditText editSipIp = ViewBindings.findChildViewById(rootView, id);
      if (editSipIp == null) {
        break missingId;
      }

      id = R.id.editVPBX;
      AppCompatEditText editVPBX = ViewBindings.findChildViewById(rootView, id);
      if (editVPBX == null) {
        break missingId;
      }

      id = R.id.editVkSuvks;
      AppCompatEditText editVkSuvks = ViewBindings.findChildViewById(rootView, id);
      if (editVkSuvks == null) {
        break missingId;
      }

      id = R.id.labelSipIp;
      TextView labelSipIp = ViewBindings.findChildViewById(rootView, id);
      if (labelSipIp == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.selectServer;
      OperationButton selectServer = ViewBindings.findChildViewById(rootView, id);
      if (selectServer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a LinearLayout; any other type fails here with
      // ClassCastException, not with the missing-view message.
      return new ActivityEditEnvironmentBinding((LinearLayout) rootView, contentFrame, editAB,
          editApi, editAuth, editFiles, editMangoLK, editSip, editSipAccount, editSipIp, editVPBX,
          editVkSuvks, labelSipIp, scrollView, selectServer, toolbar);
    }
    // Example: if contentFrame through editMangoLK are found but editSip is not, id equals
    // R.id.editSip here. getResourceName turns it into the package-qualified name ending in
    // id/editSip that the message carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
