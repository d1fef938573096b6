/*
 * Wraps the activity_player layout in an object whose public fields hold ten of its views, with a
 * RelativeLayout as root. The two inflate methods create the view tree from that layout and pass
 * it to bind, which can also be called directly on a tree built elsewhere. bind looks the views up
 * by id one after another and calls the private constructor only when all ten were found. A
 * missing view ends bind with a NullPointerException that carries the resource name of the missing
 * id.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Private and typed as RelativeLayout; getRoot returns this narrower type, so callers need no
   * cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progressDownload;

  @NonNull
  public final TextView progressError;

  /**
   * Typed as the AppCompat seek bar, so the view under seekBar must be that class or a subclass
   * for the typed assignment in bind to pass.
   */
  @NonNull
  public final AppCompatSeekBar seekBar;

  @NonNull
  public final TextView seekElapsed;

  @NonNull
  public final LinearLayout seekPanel;

  @NonNull
  public final TextView seekRemaining;

  /**
   * Declared as a FrameLayout, so only the layout's class is guaranteed here, not any button
   * behaviour.
   */
  @NonNull
  public final FrameLayout speedButton;

  @NonNull
  public final TextView speedLabel;

  @NonNull
  public final ImageView startStopButton;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Reached only from bind, after every one of the ten lookups succeeded.
   */
  private ActivityPlayerBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar progressDownload, @NonNull TextView progressError,
      @NonNull AppCompatSeekBar seekBar, @NonNull TextView seekElapsed,
      @NonNull LinearLayout seekPanel, @NonNull TextView seekRemaining,
      @NonNull FrameLayout speedButton, @NonNull TextView speedLabel,
      @NonNull ImageView startStopButton, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.progressDownload = progressDownload;
    this.progressError = progressError;
    this.seekBar = seekBar;
    this.seekElapsed = seekElapsed;
    this.seekPanel = seekPanel;
    this.seekRemaining = seekRemaining;
    this.speedButton = speedButton;
    this.speedLabel = speedLabel;
    this.startStopButton = startStopButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching; the caller must place the returned root
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent with attachToRoot false, so the root takes layout parameters from
    // parent but is not yet added to it.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    missingId: {
      // Lookups follow field order, so when progressDownload and toolbar are both missing, the
      // error names progressDownload.
      id = R.id.progressDownload;
      ProgressBar progressDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressDownload == null) {
        break missingId;
      }

      id = R.id.progressError;
      TextView progressError = ViewBindings.findChildViewById(rootView, id);
      if (progressError == null) {
        break missingId;
      }

      id = R.id.seekBar;
      // Assigning the lookup result to AppCompatSeekBar makes a view of another class under this
      // id throw ClassCastException.
      AppCompatSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.seekElapsed;
      TextView seekElapsed = ViewBindings.findChildViewById(rootView, id);
      if (seekElapsed == null) {
        break missingId;
      }

      id = R.id.seekPanel;
      LinearLayout seekPanel = ViewBindings.findChildViewById(rootView, id);
      if (seekPanel == null) {
        break missingId;
      }

      id = R.id.seekRemaining;
      TextView seekRemaining = ViewBindings.findChildViewById(rootView, id);
      if (seekRemaining == null) {
        break missingId;
      }

      id = R.id.speedButton;
      FrameLayout speedButton = ViewBindings.findChildViewById(rootView, id);
      if (speedButton == null) {
        break missingId;
      }

      id = R.id.speedLabel;
      TextView speedLabel = ViewBindings.findChildViewById(rootView, id);
      if (speedLabel == null) {
        break missingId;
      }

      id = R.id.startStopButton;
      ImageView startStopButton = ViewBindings.findChildViewById(rootView, id);
      if (startStopButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout; a layout with any other root class fails here with
      // ClassCastException.
      return new ActivityPlayerBinding((RelativeLayout) rootView, progressDownload, progressError,
          seekBar, seekElapsed, seekPanel, seekRemaining, speedButton, speedLabel, startStopButton,
          toolbar);
    }
    // id still holds the lookup that broke out, and getResourceName renders it as
    // package:type/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
