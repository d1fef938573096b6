/*
 * Binds the view_conferences_banner layout, a LinearLayout root with a single TextView exposed as
 * createRoom. Both inflate overloads inflate the layout and hand its root to bind. bind finds the
 * child by id and either builds the instance through the private constructor or throws, naming the
 * missing id.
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

public final class ViewConferencesBannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView createRoom;

  private ViewConferencesBannerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView createRoom) {
    this.rootView = rootView;
    this.createRoom = createRoom;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewConferencesBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewConferencesBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attach to false lets the inflater size the root from the
    // parent's LayoutParams but still return the layout root itself. addView then attaches it on
    // request and needs a non-null parent.
    View root = inflater.inflate(R.layout.view_conferences_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewConferencesBannerBinding bind(@NonNull View rootView) {
    // Each step records the id being looked up, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.createRoom;
      TextView createRoom = ViewBindings.findChildViewById(rootView, id);
      if (createRoom == null) {
        break missingId;
      }

      // The root must be a LinearLayout, otherwise this cast throws ClassCastException.
      return new ViewConferencesBannerBinding((LinearLayout) rootView, createRoom);
    }
    // With one lookup, id can only be R.id.createRoom here. getResourceName gives a name of the
    // form package:id/entry, so the message ends with id/createRoom.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
