/*
 * Binds the activity_videocall_feedback layout, a NestedScrollView holding close, disable, like
 * and dislike controls, to typed fields. Callers inflate through either inflate overload or hand
 * an existing root to bind, which checks the four IDs in a fixed order and fails on the first that
 * is absent.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ActivityVideocallFeedbackBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageView btnClose;

  /**
   * bind requires the view with this ID to be a TextView, unlike the other three controls, which
   * must be ImageViews.
   */
  @NonNull
  public final TextView btnDisable;

  @NonNull
  public final ImageView btnDislike;

  @NonNull
  public final ImageView btnLike;

  private ActivityVideocallFeedbackBinding(@NonNull NestedScrollView rootView,
      @NonNull ImageView btnClose, @NonNull TextView btnDisable, @NonNull ImageView btnDislike,
      @NonNull ImageView btnLike) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnDisable = btnDisable;
    this.btnDislike = btnDislike;
    this.btnLike = btnLike;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideocallFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideocallFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by addView below rather than by the inflater; a null parent with
    // attachToParent true fails there.
    View root = inflater.inflate(R.layout.activity_videocall_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideocallFeedbackBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Only the first missing ID is reported; for example, if both btnLike and btnClose are absent,
    // the block breaks at btnClose and the message names that one.
    missingId: {
      id = R.id.btnClose;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnDisable;
      TextView btnDisable = ViewBindings.findChildViewById(rootView, id);
      if (btnDisable == null) {
        break missingId;
      }

      id = R.id.btnDislike;
      ImageView btnDislike = ViewBindings.findChildViewById(rootView, id);
      if (btnDislike == null) {
        break missingId;
      }

      id = R.id.btnLike;
      ImageView btnLike = ViewBindings.findChildViewById(rootView, id);
      if (btnLike == null) {
        break missingId;
      }

      return new ActivityVideocallFeedbackBinding((NestedScrollView) rootView, btnClose, btnDisable,
          btnDislike, btnLike);
    }
    // getResourceName turns the int held in id into a readable resource name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
