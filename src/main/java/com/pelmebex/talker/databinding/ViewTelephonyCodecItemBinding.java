/*
 * Holds typed references to the four child views of the codec item layout, so callers read them as
 * fields instead of looking each one up. Both inflate overloads end in bind. bind finds each child
 * by id under the given root and builds the binding; at the first missing one it stops and throws
 * with that id's resource name. The root must be a LinearLayout, since bind casts it.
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
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewTelephonyCodecItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView configure;

  @NonNull
  public final ImageView dragger;

  @NonNull
  public final AppCompatCheckBox enabled;

  @NonNull
  public final TextView name;

  private ViewTelephonyCodecItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView configure, @NonNull ImageView dragger,
      @NonNull AppCompatCheckBox enabled, @NonNull TextView name) {
    this.rootView = rootView;
    this.configure = configure;
    this.dragger = dragger;
    this.enabled = enabled;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTelephonyCodecItemBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is not attached
    // anywhere; the caller adds it later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTelephonyCodecItemBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing false stops the inflater from attaching, while a non-null parent still lets it build
    // layout params for the root. Attaching is done by hand below only when asked, and parent must
    // then be non-null.
    View root = inflater.inflate(R.layout.view_telephony_codec_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTelephonyCodecItemBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still set to the view just searched for,
    // so the message below names that view. For example, if dragger is missing, configure was
    // already found and id holds R.id.dragger.
    missingId: {
      id = R.id.configure;
      ImageView configure = ViewBindings.findChildViewById(rootView, id);
      if (configure == null) {
        break missingId;
      }

      id = R.id.dragger;
      ImageView dragger = ViewBindings.findChildViewById(rootView, id);
      if (dragger == null) {
        break missingId;
      }

      id = R.id.enabled;
      AppCompatCheckBox enabled = ViewBindings.findChildViewById(rootView, id);
      if (enabled == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      return new ViewTelephonyCodecItemBinding((LinearLayout) rootView, configure, dragger,
          enabled, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
