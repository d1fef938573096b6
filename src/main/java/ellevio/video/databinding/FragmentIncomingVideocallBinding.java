/*
 * Binds the incoming video call layout to typed fields for its accept area, accept-with-video
 * image, hang-up button and timer text. The inflate methods build the view tree, optionally attach
 * it to a parent, then pass the root to bind, which looks up each child by ID in a fixed order. If
 * any lookup fails, bind throws naming the first missing ID, so no partly filled binding is
 * returned.
 */
package ellevio.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ellevio.video.R;

public final class FragmentIncomingVideocallBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout btnAccept;

  @NonNull
  public final ImageView btnAcceptWithVideo;

  @NonNull
  public final ImageButton btnHangup;

  @NonNull
  public final TextView txtTimer;

  private FragmentIncomingVideocallBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout btnAccept, @NonNull ImageView btnAcceptWithVideo,
      @NonNull ImageButton btnHangup, @NonNull TextView txtTimer) {
    this.rootView = rootView;
    this.btnAccept = btnAccept;
    this.btnAcceptWithVideo = btnAcceptWithVideo;
    this.btnHangup = btnHangup;
    this.txtTimer = txtTimer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIncomingVideocallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIncomingVideocallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root rather than the parent.
    // Attaching is done separately below, which needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_incoming_videocall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIncomingVideocallBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so after a break it holds the ID that failed. For
    // example, a missing btn_hangup skips the txtTimer lookup and reports btn_hangup.
    missingId: {
      id = R.id.btn_accept;
      RelativeLayout btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btn_accept_with_video;
      ImageView btnAcceptWithVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnAcceptWithVideo == null) {
        break missingId;
      }

      id = R.id.btn_hangup;
      ImageButton btnHangup = ViewBindings.findChildViewById(rootView, id);
      if (btnHangup == null) {
        break missingId;
      }

      id = R.id.txtTimer;
      TextView txtTimer = ViewBindings.findChildViewById(rootView, id);
      if (txtTimer == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout; any other root type throws
      // ClassCastException here.
      return new FragmentIncomingVideocallBinding((RelativeLayout) rootView, btnAccept,
          btnAcceptWithVideo, btnHangup, txtTimer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
