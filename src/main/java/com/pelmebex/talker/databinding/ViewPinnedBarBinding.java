/*
 * Binds the pinned bar, a LinearLayout that holds a media image, a menu icon, a message and title
 * text, and a scroll-items view. inflate creates the bar and optionally adds it to a parent. It
 * then passes the bar to bind, which looks up all five views among the root's children in a fixed
 * order. The first id that is not found ends binding with a NullPointerException naming that
 * resource, so every listed id must stay in the layout.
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

import ellevio.ui.elements.ScrollItemsView;

public final class ViewPinnedBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * pinnedMedia is an ImageFilterView, so the layout element with this id must be of that type or
   * a subclass.
   */
  @NonNull
  public final ImageFilterView pinnedMedia;

  @NonNull
  public final ImageView pinnedMenu;

  @NonNull
  public final TextView pinnedMessage;

  /**
   * pinnedScroll must be a ScrollItemsView in the layout, since the lookup result is assigned to
   * that type.
   */
  @NonNull
  public final ScrollItemsView pinnedScroll;

  @NonNull
  public final TextView pinnedTitle;

  private ViewPinnedBarBinding(@NonNull LinearLayout rootView,
      @NonNull ImageFilterView pinnedMedia, @NonNull ImageView pinnedMenu,
      @NonNull TextView pinnedMessage, @NonNull ScrollItemsView pinnedScroll,
      @NonNull TextView pinnedTitle) {
    this.rootView = rootView;
    this.pinnedMedia = pinnedMedia;
    this.pinnedMenu = pinnedMenu;
    this.pinnedMessage = pinnedMessage;
    this.pinnedScroll = pinnedScroll;
    this.pinnedTitle = pinnedTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPinnedBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, returning a free-standing bar.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPinnedBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here stops the inflater from attaching the bar; a given parent still supplies layout
    // params. The optional attach is done by hand below.
    View root = inflater.inflate(R.layout.view_pinned_bar, parent, false);
    // addView is called on parent, so attachToParent true with a null parent throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPinnedBarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order pinned_media, pinned_menu, pinned_message, pinned_scroll,
    // pinned_title, and id tracks the current one. If the first three are found but pinned_scroll
    // is missing, id is R.id.pinned_scroll when the block is left, and that name goes into the
    // message.
    missingId: {
      id = R.id.pinned_media;
      ImageFilterView pinnedMedia = ViewBindings.findChildViewById(rootView, id);
      if (pinnedMedia == null) {
        break missingId;
      }

      id = R.id.pinned_menu;
      ImageView pinnedMenu = ViewBindings.findChildViewById(rootView, id);
      if (pinnedMenu == null) {
        break missingId;
      }

      id = R.id.pinned_message;
      TextView pinnedMessage = ViewBindings.findChildViewById(rootView, id);
      if (pinnedMessage == null) {
        break missingId;
      }

      id = R.id.pinned_scroll;
      ScrollItemsView pinnedScroll = ViewBindings.findChildViewById(rootView, id);
      if (pinnedScroll == null) {
        break missingId;
      }

      id = R.id.pinned_title;
      TextView pinnedTitle = ViewBindings.findChildViewById(rootView, id);
      if (pinnedTitle == null) {
        break missingId;
      }

      // This cast requires the layout's root to be a LinearLayout.
      return new ViewPinnedBarBinding((LinearLayout) rootView, pinnedMedia, pinnedMenu,
          pinnedMessage, pinnedScroll, pinnedTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
