/*
 * Binds a file row in a chat media list, a LinearLayout root with nine typed children for the
 * file's icons, name, size, time, progress and menu. inflate creates the layout and passes its
 * root to bind. bind looks each child up by id in field order and builds the object only when all
 * nine are found; the first missing one is reported in a NullPointerException. After construction
 * the fields are fixed references to those views.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewChatMediaFileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView downloadIcon;

  @NonNull
  public final ImageView extensionIcon;

  @NonNull
  public final TextView extensionText;

  @NonNull
  public final ImageView menu;

  @NonNull
  public final TextView name;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView size;

  /**
   * Declared as a plain View, so any view type with the span id satisfies the lookup.
   */
  @NonNull
  public final View span;

  @NonNull
  public final TextView timestamp;

  /**
   * Only bind calls this, after all nine lookups have returned non-null views.
   */
  private ViewChatMediaFileBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView downloadIcon, @NonNull ImageView extensionIcon,
      @NonNull TextView extensionText, @NonNull ImageView menu, @NonNull TextView name,
      @NonNull ProgressBar progress, @NonNull TextView size, @NonNull View span,
      @NonNull TextView timestamp) {
    this.rootView = rootView;
    this.downloadIcon = downloadIcon;
    this.extensionIcon = extensionIcon;
    this.extensionText = extensionText;
    this.menu = menu;
    this.name = name;
    this.progress = progress;
    this.size = size;
    this.span = span;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Creates the row detached and without parent-derived layout params.
   */
  @NonNull
  public static ViewChatMediaFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatMediaFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here keeps the row root as the value passed to bind. attachToParent true with a null
    // parent would fail at addView.
    View root = inflater.inflate(R.layout.view_chat_media_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatMediaFileBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error
    int id;
    // Each lookup records its id first, so a break carries the id that failed to the throw after
    // the block.
    missingId: {
      id = R.id.download_icon;
      // The search covers views beneath rootView. A view found under this id but of another class
      // fails the assignment with ClassCastException.
      ImageView downloadIcon = ViewBindings.findChildViewById(rootView, id);
      if (downloadIcon == null) {
        break missingId;
      }

      id = R.id.extension_icon;
      ImageView extensionIcon = ViewBindings.findChildViewById(rootView, id);
      if (extensionIcon == null) {
        break missingId;
      }

      id = R.id.extension_text;
      TextView extensionText = ViewBindings.findChildViewById(rootView, id);
      if (extensionText == null) {
        break missingId;
      }

      id = R.id.menu;
      ImageView menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.size;
      TextView size = ViewBindings.findChildViewById(rootView, id);
      if (size == null) {
        break missingId;
      }

      id = R.id.span;
      // Being typed View, this lookup fails only when the id is absent, never on the view's class.
      View span = ViewBindings.findChildViewById(rootView, id);
      if (span == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast.
      return new ViewChatMediaFileBinding((LinearLayout) rootView, downloadIcon, extensionIcon,
          extensionText, menu, name, progress, size, span, timestamp);
    }
    // For example, a missing size yields "Missing required view with ID:
    // com.pelmebex.talker:id/size".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
