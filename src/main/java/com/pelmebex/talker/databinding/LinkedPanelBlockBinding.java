/*
 * Holds typed references to the views of the linked_panel_block layout under a LinearLayout root.
 * These are a close image, counter and title texts, an ImageFilterView for media and an
 * EmojiconTextView for text. The inflate overloads create the layout and delegate to bind, which
 * resolves each child by id and builds the binding only when every lookup succeeds. The first
 * lookup that fails is reported through a NullPointerException carrying that id's resource name.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;
import com.rockerhieu.emojicon.elements.EmojiconTextView;

public final class LinkedPanelBlockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView linkedPanelClose;

  @NonNull
  public final TextView linkedPanelCounter;

  @NonNull
  public final ImageFilterView linkedPanelMedia;

  @NonNull
  public final EmojiconTextView linkedPanelText;

  @NonNull
  public final TextView linkedPanelTitle;

  private LinkedPanelBlockBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView linkedPanelClose, @NonNull TextView linkedPanelCounter,
      @NonNull ImageFilterView linkedPanelMedia, @NonNull EmojiconTextView linkedPanelText,
      @NonNull TextView linkedPanelTitle) {
    this.rootView = rootView;
    this.linkedPanelClose = linkedPanelClose;
    this.linkedPanelCounter = linkedPanelCounter;
    this.linkedPanelMedia = linkedPanelMedia;
    this.linkedPanelText = linkedPanelText;
    this.linkedPanelTitle = linkedPanelTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LinkedPanelBlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LinkedPanelBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent contributes layout parameters only. Attachment happens below, so attachToParent true
    // with a null parent fails there.
    View root = inflater.inflate(R.layout.linked_panel_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LinkedPanelBlockBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to report its id.
    int id;
    // Lookups run close, counter, media, text, title. id is set before each lookup, so the failure
    // message can name the one under test.
    missingId: {
      id = R.id.linked_panel_close;
      ImageView linkedPanelClose = ViewBindings.findChildViewById(rootView, id);
      if (linkedPanelClose == null) {
        break missingId;
      }

      id = R.id.linked_panel_counter;
      TextView linkedPanelCounter = ViewBindings.findChildViewById(rootView, id);
      if (linkedPanelCounter == null) {
        break missingId;
      }

      id = R.id.linked_panel_media;
      ImageFilterView linkedPanelMedia = ViewBindings.findChildViewById(rootView, id);
      if (linkedPanelMedia == null) {
        break missingId;
      }

      id = R.id.linked_panel_text;
      // The EmojiconTextView type comes from the declared variable, so a view with this id of
      // another class fails with ClassCastException.
      EmojiconTextView linkedPanelText = ViewBindings.findChildViewById(rootView, id);
      if (linkedPanelText == null) {
        break missingId;
      }

      id = R.id.linked_panel_title;
      TextView linkedPanelTitle = ViewBindings.findChildViewById(rootView, id);
      if (linkedPanelTitle == null) {
        break missingId;
      }

      // The root is cast only after the five lookups, so a root that is not a LinearLayout fails
      // here.
      return new LinkedPanelBlockBinding((LinearLayout) rootView, linkedPanelClose,
          linkedPanelCounter, linkedPanelMedia, linkedPanelText, linkedPanelTitle);
    }
    // With linked_panel_media absent, for example, the close and counter lookups have already
    // passed and the message names linked_panel_media.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
