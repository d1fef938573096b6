/*
 * Binds the ticket list item row: a FrameLayout root containing a RelativeLayout selector and five
 * TextViews for title, subtitle, tag, time and unread count. Callers get it from either inflate
 * overload or from bind on an existing row view. bind checks the six ids in a fixed order and
 * throws on the first absent one, naming it through the view's resources.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewTicketListItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout selector;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView tag;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView unreadCount;

  private ViewTicketListItemBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout selector, @NonNull TextView subtitle, @NonNull TextView tag,
      @NonNull TextView time, @NonNull TextView title, @NonNull TextView unreadCount) {
    this.rootView = rootView;
    this.selector = selector;
    this.subtitle = subtitle;
    this.tag = tag;
    this.time = time;
    this.title = title;
    this.unreadCount = unreadCount;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTicketListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates a detached row with no parent to take layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTicketListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false here so the parent is used only for layout params; adding to the
    // parent happens in the next step. A null parent with attachToParent true fails in addView.
    View root = inflater.inflate(R.layout.view_ticket_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTicketListItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If, say, selector and subtitle are found but tag is absent, the block is left with id
      // equal to R.id.tag, and the thrown message ends with that id's full resource name.
      id = R.id.selector;
      RelativeLayout selector = ViewBindings.findChildViewById(rootView, id);
      if (selector == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.tag;
      TextView tag = ViewBindings.findChildViewById(rootView, id);
      if (tag == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.unread_count;
      TextView unreadCount = ViewBindings.findChildViewById(rootView, id);
      if (unreadCount == null) {
        break missingId;
      }

      // All six references are non-null by this point; the root must be a FrameLayout for the cast
      // to succeed.
      return new ViewTicketListItemBinding((FrameLayout) rootView, selector, subtitle, tag, time,
          title, unreadCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
