/*
 * Binds the poll creation screen: a LinearLayout root with an answers RecyclerView, a
 * BoundRelativeLayout frame, a summary TextView and a Toolbar. Both inflate paths end in bind, and
 * bind can also be called directly on a tree built elsewhere. bind resolves the four children by
 * id and throws if any one is absent.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.BoundRelativeLayout;

public final class ActivityCreatePollBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView answersList;

  @NonNull
  public final BoundRelativeLayout boundFrame;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind, which has checked every field for null first.
   */
  private ActivityCreatePollBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView answersList, @NonNull BoundRelativeLayout boundFrame,
      @NonNull TextView summaryText, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.answersList = answersList;
    this.boundFrame = boundFrame;
    this.summaryText = summaryText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCreatePollBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater gets parent for layout params but false for attaching. The addView call then adds
   * root as parent's last child and needs a non-null parent.
   */
  @NonNull
  public static ActivityCreatePollBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_create_poll, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCreatePollBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      // The layout's snake_case ids, such as answers_list and bound_frame, are mapped here to
      // camelCase fields, while summaryText keeps its id as written.
      id = R.id.answers_list;
      RecyclerView answersList = ViewBindings.findChildViewById(rootView, id);
      if (answersList == null) {
        break missingId;
      }

      id = R.id.bound_frame;
      BoundRelativeLayout boundFrame = ViewBindings.findChildViewById(rootView, id);
      if (boundFrame == null) {
        break missingId;
      }

      id = R.id.summaryText;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityCreatePollBinding((LinearLayout) rootView, answersList, boundFrame,
          summaryText, toolbar);
    }
    // The id left from the failed step, for example R.id.bound_frame, is turned into its resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
