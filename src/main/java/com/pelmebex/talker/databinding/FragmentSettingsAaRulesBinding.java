/*
 * Inflates or wraps the fragment_settings_aa_rules layout and exposes its LinearLayout root plus
 * nine typed views. The inflate overloads feed the new tree into bind. Bind finds eight views by
 * ID, in order, and takes frame directly from the root instead of looking it up. The private
 * constructor runs only when all lookups succeed. A missing ID produces a NullPointerException
 * naming that resource, and a root of the wrong type produces a ClassCastException.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.AutoLinksTextView;
import ellevio.ui.elements.MaterialButton;

public final class FragmentSettingsAaRulesBinding implements ViewBinding {
  /**
   * Root view returned by getRoot. It is the same object as frame.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View bottomShadow;

  @NonNull
  public final MaterialButton button;

  /**
   * Not found by ID: bind assigns it by casting rootView, so frame and getRoot() refer to one
   * LinearLayout.
   */
  @NonNull
  public final LinearLayout frame;

  @NonNull
  public final AutoLinksTextView hint;

  @NonNull
  public final ImageView image;

  @NonNull
  public final FrameLayout imageContainer;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout welcome;

  /**
   * Private so that instances exist only after bind has checked every view.
   */
  private FragmentSettingsAaRulesBinding(@NonNull LinearLayout rootView,
      @NonNull View bottomShadow, @NonNull MaterialButton button, @NonNull LinearLayout frame,
      @NonNull AutoLinksTextView hint, @NonNull ImageView image,
      @NonNull FrameLayout imageContainer, @NonNull RecyclerView list, @NonNull TextView title,
      @NonNull LinearLayout welcome) {
    this.rootView = rootView;
    this.bottomShadow = bottomShadow;
    this.button = button;
    this.frame = frame;
    this.hint = hint;
    this.image = image;
    this.imageContainer = imageContainer;
    this.list = list;
    this.title = title;
    this.welcome = welcome;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsAaRulesBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment. The caller adds the returned root to a
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsAaRulesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so that the layout root is returned; the optional parent
    // contributes only layout parameters.
    View root = inflater.inflate(R.layout.fragment_settings_aa_rules, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsAaRulesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup assigns id first, so on a break the error path knows which view was absent.
    missingId: {
      id = R.id.bottom_shadow;
      View bottomShadow = ViewBindings.findChildViewById(rootView, id);
      if (bottomShadow == null) {
        break missingId;
      }

      id = R.id.button;
      MaterialButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      // The root itself serves as frame, with no lookup and no null check. If the root is not a
      // LinearLayout, this cast throws ClassCastException before hint and the later views are
      // searched.
      LinearLayout frame = (LinearLayout) rootView;

      id = R.id.hint;
      AutoLinksTextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.imageContainer;
      FrameLayout imageContainer = ViewBindings.findChildViewById(rootView, id);
      if (imageContainer == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.welcome;
      LinearLayout welcome = ViewBindings.findChildViewById(rootView, id);
      if (welcome == null) {
        break missingId;
      }

      // rootView is cast again for the root field. It is the same object already held in frame.
      return new FragmentSettingsAaRulesBinding((LinearLayout) rootView, bottomShadow, button,
          frame, hint, image, imageContainer, list, title, welcome);
    }
    // Example: if bottom_shadow and button are found but hint is not, id holds R.id.hint, and the
    // message ends with its full name, "...:id/hint".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
