/*
 * Inflates or wraps the fragment_settings_style layout and exposes its ScrollView root together
 * with nine typed descendants, among them two EmojiconTextView samples and a SwitchOption named
 * useSystemEmoji. The two inflate methods produce the tree and pass it to bind. Bind resolves
 * every ID in declaration order and then builds the binding through the private constructor. The
 * first absent ID stops the sequence with a NullPointerException naming it. A root that is not a
 * ScrollView fails the final cast with a ClassCastException.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;
import com.rockerhieu.emojicon.elements.EmojiconTextView;

import ellevio.ui.dsl.SwitchOption;

public final class FragmentSettingsStyleBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView backgrounds;

  @NonNull
  public final ImageView chatBackground;

  /**
   * Found by ID below the ScrollView root, so it is a separate view from getRoot().
   */
  @NonNull
  public final LinearLayout frame;

  @NonNull
  public final TextView gallery;

  @NonNull
  public final LinearLayout pickContainer;

  @NonNull
  public final FrameLayout previewContainer;

  @NonNull
  public final EmojiconTextView sample1;

  @NonNull
  public final EmojiconTextView sample2;

  @NonNull
  public final SwitchOption useSystemEmoji;

  /**
   * Only bind calls this, once all nine views have been found non-null.
   */
  private FragmentSettingsStyleBinding(@NonNull ScrollView rootView, @NonNull TextView backgrounds,
      @NonNull ImageView chatBackground, @NonNull LinearLayout frame, @NonNull TextView gallery,
      @NonNull LinearLayout pickContainer, @NonNull FrameLayout previewContainer,
      @NonNull EmojiconTextView sample1, @NonNull EmojiconTextView sample2,
      @NonNull SwitchOption useSystemEmoji) {
    this.rootView = rootView;
    this.backgrounds = backgrounds;
    this.chatBackground = chatBackground;
    this.frame = frame;
    this.gallery = gallery;
    this.pickContainer = pickContainer;
    this.previewContainer = previewContainer;
    this.sample1 = sample1;
    this.sample2 = sample2;
    this.useSystemEmoji = useSystemEmoji;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsStyleBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment. The caller is responsible for placing the
    // returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsStyleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false on every path, so inflate returns the layout root that bind requires.
    // The parent only supplies layout parameters.
    View root = inflater.inflate(R.layout.fragment_settings_style, parent, false);
    if (attachToParent) {
      // With attachToParent true, a null parent makes this call throw a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsStyleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each of the nine steps writes id before searching, so the break path reports the view that
    // was not found, and lookups after it never run.
    missingId: {
      id = R.id.backgrounds;
      TextView backgrounds = ViewBindings.findChildViewById(rootView, id);
      if (backgrounds == null) {
        break missingId;
      }

      id = R.id.chatBackground;
      ImageView chatBackground = ViewBindings.findChildViewById(rootView, id);
      if (chatBackground == null) {
        break missingId;
      }

      id = R.id.frame;
      LinearLayout frame = ViewBindings.findChildViewById(rootView, id);
      if (frame == null) {
        break missingId;
      }

      id = R.id.gallery;
      TextView gallery = ViewBindings.findChildViewById(rootView, id);
      if (gallery == null) {
        break missingId;
      }

      id = R.id.pickContainer;
      LinearLayout pickContainer = ViewBindings.findChildViewById(rootView, id);
      if (pickContainer == null) {
        break missingId;
      }

      id = R.id.previewContainer;
      FrameLayout previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.sample1;
      // sample1 and sample2 share a type and differ only by ID, so swapping their IDs in the
      // layout swaps the fields without any error.
      EmojiconTextView sample1 = ViewBindings.findChildViewById(rootView, id);
      if (sample1 == null) {
        break missingId;
      }

      id = R.id.sample2;
      EmojiconTextView sample2 = ViewBindings.findChildViewById(rootView, id);
      if (sample2 == null) {
        break missingId;
      }

      id = R.id.useSystemEmoji;
      SwitchOption useSystemEmoji = ViewBindings.findChildViewById(rootView, id);
      if (useSystemEmoji == null) {
        break missingId;
      }

      // The ScrollView cast runs only after all nine lookups succeed; a different root type throws
      // ClassCastException at this point.
      return new FragmentSettingsStyleBinding((ScrollView) rootView, backgrounds, chatBackground,
          frame, gallery, pickContainer, previewContainer, sample1, sample2, useSystemEmoji);
    }
    // Example: if all views up to sample2 exist but useSystemEmoji does not, id holds
    // R.id.useSystemEmoji, and the message ends with "...:id/useSystemEmoji".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
