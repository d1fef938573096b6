/*
 * Holds typed references to the views of the view_contact_list_staff layout: a BoundRelativeLayout
 * frame, an empty-state stub with its icon and text, a not-found label, the roster RecyclerView
 * and a TouchScrollBar. Callers either inflate the layout through one of the two inflate overloads
 * or pass an already inflated root to bind, and both paths end in bind. bind looks up each child
 * by id and throws if any is absent, so every binding it returns carries all seven views.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.gardeza.materialscrollbar.TouchScrollBar;

import ellevio.ui.elements.BoundRelativeLayout;

public final class ViewContactListStaffBinding implements ViewBinding {
  /**
   * Root of the layout, reachable from outside only through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final BoundRelativeLayout boundFrame;

  @NonNull
  public final ImageView noContentIcon;

  @NonNull
  public final LinearLayout noContentStub;

  @NonNull
  public final TextView noContentText;

  @NonNull
  public final TextView notFound;

  @NonNull
  public final RecyclerView rosterList;

  @NonNull
  public final TouchScrollBar scrollBar;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ViewContactListStaffBinding(@NonNull RelativeLayout rootView,
      @NonNull BoundRelativeLayout boundFrame, @NonNull ImageView noContentIcon,
      @NonNull LinearLayout noContentStub, @NonNull TextView noContentText,
      @NonNull TextView notFound, @NonNull RecyclerView rosterList,
      @NonNull TouchScrollBar scrollBar) {
    this.rootView = rootView;
    this.boundFrame = boundFrame;
    this.noContentIcon = noContentIcon;
    this.noContentStub = noContentStub;
    this.noContentText = noContentText;
    this.notFound = notFound;
    this.rosterList = rosterList;
    this.scrollBar = scrollBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewContactListStaffBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout parameters from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewContactListStaffBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so the parent is used only to build the root's layout
    // parameters. Attaching is done by hand below, which means bind always receives the layout
    // root rather than the parent that an attaching inflate would return.
    View root = inflater.inflate(R.layout.view_contact_list_staff, parent, false);
    if (attachToParent) {
      // With attachToParent true, a null parent fails here with a NullPointerException before bind
      // runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewContactListStaffBinding bind(@NonNull View rootView) {
    // Holds the id last looked up, so when the block below is left early it names the first view
    // that was not found.
    int id;
    // Each lookup breaks out of this labeled block on null, and the lookups run top to bottom, so
    // if both no_content_icon and scrollBar are absent the error names no_content_icon.
    missingId: {
      id = R.id.bound_frame;
      BoundRelativeLayout boundFrame = ViewBindings.findChildViewById(rootView, id);
      if (boundFrame == null) {
        break missingId;
      }

      id = R.id.no_content_icon;
      ImageView noContentIcon = ViewBindings.findChildViewById(rootView, id);
      if (noContentIcon == null) {
        break missingId;
      }

      id = R.id.no_content_stub;
      LinearLayout noContentStub = ViewBindings.findChildViewById(rootView, id);
      if (noContentStub == null) {
        break missingId;
      }

      id = R.id.no_content_text;
      TextView noContentText = ViewBindings.findChildViewById(rootView, id);
      if (noContentText == null) {
        break missingId;
      }

      id = R.id.not_found;
      TextView notFound = ViewBindings.findChildViewById(rootView, id);
      if (notFound == null) {
        break missingId;
      }

      id = R.id.rosterList;
      RecyclerView rosterList = ViewBindings.findChildViewById(rootView, id);
      if (rosterList == null) {
        break missingId;
      }

      id = R.id.scrollBar;
      TouchScrollBar scrollBar = ViewBindings.findChildViewById(rootView, id);
      if (scrollBar == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the cast throws ClassCastException if the
      // root passed in is not a RelativeLayout.
      return new ViewContactListStaffBinding((RelativeLayout) rootView, boundFrame, noContentIcon,
          noContentStub, noContentText, notFound, rosterList, scrollBar);
    }
    // Turns the numeric id into its package:type/entry resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
