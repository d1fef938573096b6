/*
 * Binds the activity_web_view layout, whose root is a ScrollView, exposing its title and body
 * texts, toolbar and content column as fields. bind resolves the four children in order and throws
 * on the first missing one. The root is not looked up but cast and stored twice, as rootView and
 * as scrollView, so both always refer to the same object.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ActivityWebViewBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView title;

  /**
   * The toolbar with the back navigation.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * The column inside the scroll view that holds the texts.
   */
  @NonNull
  public final LinearLayout contentFrame;

  /**
   * The root scroll view, under the name the activity uses.
   */
  @NonNull
  public final ScrollView scrollView;

  /**
   * The order of assignments has no effect because each final field is set once; scrollView
   * receives the same reference as rootView, so changes through either act on one view.
   */
  private ActivityWebViewBinding(@NonNull ScrollView rootView, @NonNull TextView text,
      @NonNull TextView title, @NonNull Toolbar toolbar, @NonNull LinearLayout contentFrame) {
    this.toolbar = toolbar;
    this.contentFrame = contentFrame;
    this.rootView = rootView;
    this.scrollView = rootView;
    this.text = text;
    this.title = title;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only informs layout params here; if attachToParent is true it must be non-null for
    // addView below.
    View root = inflater.inflate(R.layout.activity_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each ID is written to id before its lookup, so on a break id names the view that was absent.
    missingId: {
      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.contentFrame;
      LinearLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      // A root that is not a ScrollView causes a ClassCastException here, after all four child
      // lookups have succeeded.
      return new ActivityWebViewBinding((ScrollView) rootView, text, title, toolbar, contentFrame);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
