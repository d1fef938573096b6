/*
 * Binds the calllist_type_dialog layout, a FrameLayout with four LinearLayout rows, to typed
 * fields. inflate creates the views and hands the root to bind; bind resolves the rows in order
 * and throws naming the first missing ID, so a returned binding always holds all four.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class CalllistTypeDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout all;

  @NonNull
  public final LinearLayout missed;

  @NonNull
  public final LinearLayout records;

  @NonNull
  public final LinearLayout voiceMail;

  /**
   * Private; bind passes the root already cast to FrameLayout and the four rows it found.
   */
  private CalllistTypeDialogBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout all,
      @NonNull LinearLayout missed, @NonNull LinearLayout records,
      @NonNull LinearLayout voiceMail) {
    this.rootView = rootView;
    this.all = all;
    this.missed = missed;
    this.records = records;
    this.voiceMail = voiceMail;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CalllistTypeDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CalllistTypeDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params; attaching happens through addView when attachToParent
    // is true and then requires a non-null parent.
    View root = inflater.inflate(R.layout.calllist_type_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CalllistTypeDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If, for example, missed and voiceMail are both absent, the block breaks at missed and the
    // message names missed only.
    missingId: {
      id = R.id.all;
      LinearLayout all = ViewBindings.findChildViewById(rootView, id);
      if (all == null) {
        break missingId;
      }

      id = R.id.missed;
      LinearLayout missed = ViewBindings.findChildViewById(rootView, id);
      if (missed == null) {
        break missingId;
      }

      id = R.id.records;
      LinearLayout records = ViewBindings.findChildViewById(rootView, id);
      if (records == null) {
        break missingId;
      }

      id = R.id.voiceMail;
      LinearLayout voiceMail = ViewBindings.findChildViewById(rootView, id);
      if (voiceMail == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; the cast fails if the root is not a
      // FrameLayout.
      return new CalllistTypeDialogBinding((FrameLayout) rootView, all, missed, records, voiceMail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
