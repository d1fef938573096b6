/*
 * Gives typed, non-null access to the views of the activity_new_audio_conference layout: twelve
 * descendants found by id, and the root RelativeLayout, which is returned by getRoot and has no
 * public field. inflate builds the tree from that layout and passes its root to bind, and bind
 * also works on a tree built elsewhere. bind resolves the views in a fixed order and throws on the
 * first missing one. Only after all twelve are found does it cast the root and call the private
 * constructor.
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
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;
import com.gardeza.materialscrollbar.TouchScrollBar;

import ellevio.ui.elements.BoundRelativeLayout;
import ellevio.ui.layout.StickyIndexOverlay;

public final class ActivityNewAudioConferenceBinding implements ViewBinding {
  /**
   * Backing field for getRoot; the root is reachable only through that method.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as plain View, so a view of any class under this id is accepted.
   */
  @NonNull
  public final View blockingOverlay;

  @NonNull
  public final BoundRelativeLayout boundFrame;

  @NonNull
  public final RecyclerView contactList;

  @NonNull
  public final View delimiter;

  @NonNull
  public final AppCompatEditText filter;

  @NonNull
  public final ImageView iconNoContent;

  @NonNull
  public final TouchScrollBar scrollBar;

  @NonNull
  public final StickyIndexOverlay stickyIndex;

  @NonNull
  public final LinearLayout stubNoContent;

  @NonNull
  public final TextView stubNotFound;

  @NonNull
  public final TextView textNoContent;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only bind calls this, passing views that have all passed their null checks.
   */
  private ActivityNewAudioConferenceBinding(@NonNull RelativeLayout rootView,
      @NonNull View blockingOverlay, @NonNull BoundRelativeLayout boundFrame,
      @NonNull RecyclerView contactList, @NonNull View delimiter, @NonNull AppCompatEditText filter,
      @NonNull ImageView iconNoContent, @NonNull TouchScrollBar scrollBar,
      @NonNull StickyIndexOverlay stickyIndex, @NonNull LinearLayout stubNoContent,
      @NonNull TextView stubNotFound, @NonNull TextView textNoContent, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.blockingOverlay = blockingOverlay;
    this.boundFrame = boundFrame;
    this.contactList = contactList;
    this.delimiter = delimiter;
    this.filter = filter;
    this.iconNoContent = iconNoContent;
    this.scrollBar = scrollBar;
    this.stickyIndex = stickyIndex;
    this.stubNoContent = stubNoContent;
    this.stubNotFound = stubNotFound;
    this.textNoContent = textNoContent;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no parent-derived layout params and stays detached.
   */
  @NonNull
  public static ActivityNewAudioConferenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with attachToRoot false makes inflate return the layout's root, the view bind needs,
   * while a given parent still supplies layout params.
   */
  @NonNull
  public static ActivityNewAudioConferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_new_audio_conference, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each view among the root's descendants in a fixed order and breaks out of the
   * labelled block at the first null, with id still holding that view's id. Example: if
   * blockingOverlay, boundFrame and contactList are found but delimiter is not, the exception
   * names R.id.delimiter and filter is never looked up.
   */
  @NonNull
  public static ActivityNewAudioConferenceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.blockingOverlay;
      // Declared as View, so this lookup cannot fail on class; only a missing id breaks out.
      View blockingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blockingOverlay == null) {
        break missingId;
      }

      id = R.id.boundFrame;
      BoundRelativeLayout boundFrame = ViewBindings.findChildViewById(rootView, id);
      if (boundFrame == null) {
        break missingId;
      }

      id = R.id.contactList;
      RecyclerView contactList = ViewBindings.findChildViewById(rootView, id);
      if (contactList == null) {
        break missingId;
      }

      id = R.id.delimiter;
      View delimiter = ViewBindings.findChildViewById(rootView, id);
      if (delimiter == null) {
        break missingId;
      }

      id = R.id.filter;
      // The type comes from the variable, so a view under this id that is not an AppCompatEditText
      // throws ClassCastException here.
      AppCompatEditText filter = ViewBindings.findChildViewById(rootView, id);
      if (filter == null) {
        break missingId;
      }

      id = R.id.iconNoContent;
      ImageView iconNoContent = ViewBindings.findChildViewById(rootView, id);
      if (iconNoContent == null) {
        break missingId;
      }

      id = R.id.scrollBar;
      TouchScrollBar scrollBar = ViewBindings.findChildViewById(rootView, id);
      if (scrollBar == null) {
        break missingId;
      }

      id = R.id.stickyIndex;
      StickyIndexOverlay stickyIndex = ViewBindings.findChildViewById(rootView, id);
      if (stickyIndex == null) {
        break missingId;
      }

      id = R.id.stubNoContent;
      LinearLayout stubNoContent = ViewBindings.findChildViewById(rootView, id);
      if (stubNoContent == null) {
        break missingId;
      }

      id = R.id.stubNotFound;
      TextView stubNotFound = ViewBindings.findChildViewById(rootView, id);
      if (stubNotFound == null) {
        break missingId;
      }

      id = R.id.textNoContent;
      TextView textNoContent = ViewBindings.findChildViewById(rootView, id);
      if (textNoContent == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup. A root that is not a RelativeLayout
      // therefore surfaces as ClassCastException only once all views were found.
      return new ActivityNewAudioConferenceBinding((RelativeLayout) rootView, blockingOverlay,
          boundFrame, contactList, delimiter, filter, iconNoContent, scrollBar, stickyIndex,
          stubNoContent, stubNotFound, textNoContent, toolbar);
    }
    // Reached only through a break; getResourceName turns the missing id into a readable name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
