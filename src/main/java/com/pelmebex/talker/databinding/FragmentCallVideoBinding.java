/*
 * Holds the root FrameLayout of the call video layout and seven child views found inside it,
 * exposed as final fields so callers skip repeated lookups. Both inflate variants end in bind,
 * which finds every child by resource ID and calls the private constructor only once all seven are
 * present. Otherwise it throws a NullPointerException naming the missing ID, so no partly filled
 * instance is ever returned.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;
import ellevio.ui.elements.CallAnswerDeclineWidget;

public final class FragmentCallVideoBinding implements ViewBinding {
  /**
   * Kept private and returned only by getRoot, whose return type is narrowed from View to
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CallAnswerDeclineWidget callAcceptDecline;

  @NonNull
  public final MaterialAvatarView videoAvatar;

  @NonNull
  public final FrameLayout videoBackground;

  @NonNull
  public final TextView videoCallStatus;

  @NonNull
  public final TextView videoContactName;

  @NonNull
  public final SurfaceView videoSurface;

  @NonNull
  public final FrameLayout videoSurfaceContainer;

  private FragmentCallVideoBinding(@NonNull FrameLayout rootView,
      @NonNull CallAnswerDeclineWidget callAcceptDecline, @NonNull MaterialAvatarView videoAvatar,
      @NonNull FrameLayout videoBackground, @NonNull TextView videoCallStatus,
      @NonNull TextView videoContactName, @NonNull SurfaceView videoSurface,
      @NonNull FrameLayout videoSurfaceContainer) {
    this.rootView = rootView;
    this.callAcceptDecline = callAcceptDecline;
    this.videoAvatar = videoAvatar;
    this.videoBackground = videoBackground;
    this.videoCallStatus = videoCallStatus;
    this.videoContactName = videoContactName;
    this.videoSurface = videoSurface;
    this.videoSurfaceContainer = videoSurfaceContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCallVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument version with no parent and no attach, so the root gets no layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCallVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps LayoutInflater returning the layout's own root; with true it would
    // return parent, and bind would search the wrong tree. A given parent still supplies the
    // root's layout params.
    View root = inflater.inflate(R.layout.fragment_call_video, parent, false);
    // Attaching needs a non-null parent; with null, addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCallVideoBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still set to the ID it tried;
    // for example, a missing videoAvatar leaves id equal to R.id.videoAvatar for the message
    // below.
    missingId: {
      id = R.id.callAcceptDecline;
      CallAnswerDeclineWidget callAcceptDecline = ViewBindings.findChildViewById(rootView, id);
      if (callAcceptDecline == null) {
        break missingId;
      }

      id = R.id.videoAvatar;
      MaterialAvatarView videoAvatar = ViewBindings.findChildViewById(rootView, id);
      if (videoAvatar == null) {
        break missingId;
      }

      id = R.id.videoBackground;
      FrameLayout videoBackground = ViewBindings.findChildViewById(rootView, id);
      if (videoBackground == null) {
        break missingId;
      }

      id = R.id.videoCallStatus;
      TextView videoCallStatus = ViewBindings.findChildViewById(rootView, id);
      if (videoCallStatus == null) {
        break missingId;
      }

      id = R.id.videoContactName;
      TextView videoContactName = ViewBindings.findChildViewById(rootView, id);
      if (videoContactName == null) {
        break missingId;
      }

      id = R.id.videoSurface;
      SurfaceView videoSurface = ViewBindings.findChildViewById(rootView, id);
      if (videoSurface == null) {
        break missingId;
      }

      id = R.id.videoSurfaceContainer;
      FrameLayout videoSurfaceContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoSurfaceContainer == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a FrameLayout.
      return new FragmentCallVideoBinding((FrameLayout) rootView, callAcceptDecline, videoAvatar,
          videoBackground, videoCallStatus, videoContactName, videoSurface, videoSurfaceContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
