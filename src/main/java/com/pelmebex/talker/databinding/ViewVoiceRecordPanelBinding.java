/*
 * Binds the view_voice_record_panel layout, whose FrameLayout root holds twelve required children
 * (a Button, two TextViews, three FrameLayouts and six ImageViews), to final fields. It also
 * exposes the root itself a second time as frameView. inflate produces and optionally attaches the
 * root, then calls bind. bind resolves the children in a fixed order and throws a
 * NullPointerException naming the first id it cannot find. The result has thirteen public view
 * fields plus the private root.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewVoiceRecordPanelBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView durationView;

  /**
   * Holds the same object as rootView, so getRoot and frameView are interchangeable; changing one
   * changes the other.
   */
  @NonNull
  public final FrameLayout frameView;

  /**
   * hintView, panelView and popoverView are FrameLayout children found by id, distinct from
   * frameView, which is not searched for.
   */
  @NonNull
  public final FrameLayout hintView;

  @NonNull
  public final ImageView lockArrowView;

  @NonNull
  public final ImageView lockBail;

  @NonNull
  public final ImageView lockBody;

  @NonNull
  public final ImageView micIcon;

  @NonNull
  public final FrameLayout panelView;

  @NonNull
  public final FrameLayout popoverView;

  @NonNull
  public final ImageView sendButton;

  @NonNull
  public final ImageView stopButton;

  @NonNull
  public final TextView swipeToDismissView;

  private ViewVoiceRecordPanelBinding(@NonNull FrameLayout rootView, @NonNull Button cancelButton,
      @NonNull TextView durationView, @NonNull FrameLayout frameView,
      @NonNull FrameLayout hintView, @NonNull ImageView lockArrowView,
      @NonNull ImageView lockBail, @NonNull ImageView lockBody, @NonNull ImageView micIcon,
      @NonNull FrameLayout panelView, @NonNull FrameLayout popoverView,
      @NonNull ImageView sendButton, @NonNull ImageView stopButton,
      @NonNull TextView swipeToDismissView) {
    // rootView and frameView receive the same reference from bind.
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.durationView = durationView;
    this.frameView = frameView;
    this.hintView = hintView;
    this.lockArrowView = lockArrowView;
    this.lockBail = lockBail;
    this.lockBody = lockBody;
    this.micIcon = micIcon;
    this.panelView = panelView;
    this.popoverView = popoverView;
    this.sendButton = sendButton;
    this.stopButton = stopButton;
    this.swipeToDismissView = swipeToDismissView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVoiceRecordPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is returned detached and its layout_ attributes are not
    // resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewVoiceRecordPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so that inflate returns this layout's root for bind; when
    // attachToParent is true, parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.view_voice_record_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewVoiceRecordPanelBinding bind(@NonNull View rootView) {
    int id;
    // Each id is written before its lookup so the throw below can name the failing view. For
    // example, if lockBail and sendButton are both absent, lockBail is reported because it is
    // looked up earlier.
    missingId: {
      id = R.id.cancelButton;
      // findChildViewById searches only below the root, which is why frameView, the root itself,
      // cannot be found this way.
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.durationView;
      TextView durationView = ViewBindings.findChildViewById(rootView, id);
      if (durationView == null) {
        break missingId;
      }

      // The root view itself serves as frameView.
      FrameLayout frameView = (FrameLayout) rootView;

      id = R.id.hintView;
      FrameLayout hintView = ViewBindings.findChildViewById(rootView, id);
      if (hintView == null) {
        break missingId;
      }

      id = R.id.lockArrowView;
      ImageView lockArrowView = ViewBindings.findChildViewById(rootView, id);
      if (lockArrowView == null) {
        break missingId;
      }

      id = R.id.lockBail;
      ImageView lockBail = ViewBindings.findChildViewById(rootView, id);
      if (lockBail == null) {
        break missingId;
      }

      id = R.id.lockBody;
      ImageView lockBody = ViewBindings.findChildViewById(rootView, id);
      if (lockBody == null) {
        break missingId;
      }

      id = R.id.micIcon;
      ImageView micIcon = ViewBindings.findChildViewById(rootView, id);
      if (micIcon == null) {
        break missingId;
      }

      id = R.id.panelView;
      FrameLayout panelView = ViewBindings.findChildViewById(rootView, id);
      if (panelView == null) {
        break missingId;
      }

      id = R.id.popoverView;
      FrameLayout popoverView = ViewBindings.findChildViewById(rootView, id);
      if (popoverView == null) {
        break missingId;
      }

      id = R.id.sendButton;
      ImageView sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.stopButton;
      ImageView stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      id = R.id.swipeToDismissView;
      TextView swipeToDismissView = ViewBindings.findChildViewById(rootView, id);
      if (swipeToDismissView == null) {
        break missingId;
      }

      // frameView is passed twice, once as the private root behind getRoot and once as the public
      // frameView field.
      return new ViewVoiceRecordPanelBinding(frameView, cancelButton, durationView, frameView,
          hintView, lockArrowView, lockBail, lockBody, micIcon, panelView, popoverView, sendButton,
          stopButton, swipeToDismissView);
    }
    // The cast to FrameLayout above happens before hintView and the later lookups. A root of
    // another class therefore throws ClassCastException even when one of those later ids is
    // missing, and this message is never produced.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
