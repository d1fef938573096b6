/*
 * Binds the call feedback layout to typed fields: inflate builds the view tree, and bind looks up
 * four required text views under its root. Binding fails with an exception naming the first view
 * it cannot find.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class FragmentCallFeedbackBinding implements ViewBinding {
  /**
   * Root of the inflated layout, which getRoot returns.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The four choice views are found by id below the root in bind and never change afterwards.
   */
  @NonNull
  public final TextView choice1;

  @NonNull
  public final TextView choice2;

  @NonNull
  public final TextView choice3;

  @NonNull
  public final TextView choice4;

  private FragmentCallFeedbackBinding(@NonNull ScrollView rootView, @NonNull TextView choice1,
      @NonNull TextView choice2, @NonNull TextView choice3, @NonNull TextView choice4) {
    this.rootView = rootView;
    this.choice1 = choice1;
    this.choice2 = choice2;
    this.choice3 = choice3;
    this.choice4 = choice4;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCallFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCallFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is never attached during inflation; attaching happens on the next step, so a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_call_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCallFeedbackBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Each lookup first stores its id, so after a break the id names the view that failed; for
      // example, if choice3 is absent, id still holds R.id.choice3.
      id = R.id.choice1;
      TextView choice1 = ViewBindings.findChildViewById(rootView, id);
      if (choice1 == null) {
        break missingId;
      }

      id = R.id.choice2;
      TextView choice2 = ViewBindings.findChildViewById(rootView, id);
      if (choice2 == null) {
        break missingId;
      }

      id = R.id.choice3;
      TextView choice3 = ViewBindings.findChildViewById(rootView, id);
      if (choice3 == null) {
        break missingId;
      }

      id = R.id.choice4;
      TextView choice4 = ViewBindings.findChildViewById(rootView, id);
      if (choice4 == null) {
        break missingId;
      }

      // The root must itself be a ScrollView, or this cast throws.
      return new FragmentCallFeedbackBinding((ScrollView) rootView, choice1, choice2, choice3,
          choice4);
    }
    // Converts the failing numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
