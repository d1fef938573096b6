/*
 * Wraps the activity_send_report layout in an object whose public fields hold ten of its views,
 * with a LinearLayout root exposed through getRoot. Callers either inflate the layout, which ends
 * in bind, or call bind on an existing view tree. bind looks up the ten ids in a fixed order and
 * passes them to the private constructor only when none is missing. The first id that cannot be
 * found ends bind with a NullPointerException naming it. The result is a set of final references
 * to that one tree.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ActivitySendReportBinding implements ViewBinding {
  /**
   * Typed as LinearLayout, the same type the root is cast to in bind, so getRoot returns it
   * without a further cast.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The name abonentIdText is used as given; bind checks only that a TextView exists under that
   * id.
   */
  @NonNull
  public final TextView abonentIdText;

  @NonNull
  public final EditText comment;

  @NonNull
  public final TextView commentLabel;

  @NonNull
  public final LinearLayout contentFrame;

  @NonNull
  public final EditText email;

  @NonNull
  public final TextView emailLabel;

  @NonNull
  public final EditText name;

  @NonNull
  public final TextView rateLabel;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only bind calls this, once all ten lookups are non-null, so every public field is filled.
   */
  private ActivitySendReportBinding(@NonNull LinearLayout rootView,
      @NonNull TextView abonentIdText, @NonNull EditText comment, @NonNull TextView commentLabel,
      @NonNull LinearLayout contentFrame, @NonNull EditText email, @NonNull TextView emailLabel,
      @NonNull EditText name, @NonNull TextView rateLabel, @NonNull ScrollView scrollView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.abonentIdText = abonentIdText;
    this.comment = comment;
    this.commentLabel = commentLabel;
    this.contentFrame = contentFrame;
    this.email = email;
    this.emailLabel = emailLabel;
    this.name = name;
    this.rateLabel = rateLabel;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySendReportBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and attachToParent false, so the root is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySendReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, parent only supplies the root's layout parameters; nothing is added
    // to it at this step.
    View root = inflater.inflate(R.layout.activity_send_report, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySendReportBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    missingId: {
      // The order of the lookups sets which id is reported: with abonentIdText and email both
      // missing, the message names abonentIdText.
      id = R.id.abonentIdText;
      TextView abonentIdText = ViewBindings.findChildViewById(rootView, id);
      if (abonentIdText == null) {
        break missingId;
      }

      id = R.id.comment;
      EditText comment = ViewBindings.findChildViewById(rootView, id);
      if (comment == null) {
        break missingId;
      }

      id = R.id.commentLabel;
      TextView commentLabel = ViewBindings.findChildViewById(rootView, id);
      if (commentLabel == null) {
        break missingId;
      }

      id = R.id.contentFrame;
      LinearLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.email;
      // email is assigned to EditText, so a view of another class under this id throws
      // ClassCastException at this assignment.
      EditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.emailLabel;
      TextView emailLabel = ViewBindings.findChildViewById(rootView, id);
      if (emailLabel == null) {
        break missingId;
      }

      id = R.id.name;
      EditText name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.rateLabel;
      TextView rateLabel = ViewBindings.findChildViewById(rootView, id);
      if (rateLabel == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout for this cast to pass; any other root class throws
      // ClassCastException.
      return new ActivitySendReportBinding((LinearLayout) rootView, abonentIdText, comment,
          commentLabel, contentFrame, email, emailLabel, name, rateLabel, scrollView, toolbar);
    }
    // Only reached by a break; id then still holds the failed lookup, and getResourceName gives
    // its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
