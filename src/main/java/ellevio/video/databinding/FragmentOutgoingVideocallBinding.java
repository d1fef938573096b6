/*
 * Binds the outgoing video call layout, which needs only a hang-up button, to a typed field
 * alongside its RelativeLayout root. The inflate methods create the view tree and hand its root to
 * bind. bind throws with the resource name when the button is absent.
 */
package ellevio.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ellevio.video.R;

public final class FragmentOutgoingVideocallBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton btnHangup;

  private FragmentOutgoingVideocallBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton btnHangup) {
    this.rootView = rootView;
    this.btnHangup = btnHangup;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOutgoingVideocallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOutgoingVideocallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; the view is added afterwards, and only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_outgoing_videocall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOutgoingVideocallBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, a failure always reports btn_hangup. The labeled block means the throw
    // below is reached only through the break.
    missingId: {
      id = R.id.btn_hangup;
      ImageButton btnHangup = ViewBindings.findChildViewById(rootView, id);
      if (btnHangup == null) {
        break missingId;
      }

      return new FragmentOutgoingVideocallBinding((RelativeLayout) rootView, btnHangup);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
