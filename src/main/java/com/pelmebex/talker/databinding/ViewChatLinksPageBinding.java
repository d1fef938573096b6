/*
 * Binds a RelativeLayout root holding a BoundRelativeLayout, a RecyclerView named list, a
 * LinearLayout and a TextView. inflate builds the tree from R.layout.view_chat_links_page and
 * calls bind. bind finds the four children by ID in order, throws on the first missing one, and
 * casts the root to RelativeLayout.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.BoundRelativeLayout;

public final class ViewChatLinksPageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final BoundRelativeLayout boundFrame;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayout noContentStub;

  @NonNull
  public final TextView notFound;

  private ViewChatLinksPageBinding(@NonNull RelativeLayout rootView,
      @NonNull BoundRelativeLayout boundFrame, @NonNull RecyclerView list,
      @NonNull LinearLayout noContentStub, @NonNull TextView notFound) {
    this.rootView = rootView;
    this.boundFrame = boundFrame;
    this.list = list;
    this.noContentStub = noContentStub;
    this.notFound = notFound;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatLinksPageBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attachment, leaving any attaching of the root to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatLinksPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach false keeps the return value as the inflated root. parent, if given, only provides
    // LayoutParams, and it must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_chat_links_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatLinksPageBinding bind(@NonNull View rootView) {
    int id;
    // Each ID is stored in id before its lookup, so a break leaves the missing one there. Example:
    // if list is absent, the block exits after bound_frame succeeds and the exception names list.
    missingId: {
      id = R.id.bound_frame;
      // Only descendants of rootView are searched; the result is null when rootView is not a
      // ViewGroup.
      BoundRelativeLayout boundFrame = ViewBindings.findChildViewById(rootView, id);
      if (boundFrame == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.no_content_stub;
      LinearLayout noContentStub = ViewBindings.findChildViewById(rootView, id);
      if (noContentStub == null) {
        break missingId;
      }

      id = R.id.not_found;
      TextView notFound = ViewBindings.findChildViewById(rootView, id);
      if (notFound == null) {
        break missingId;
      }

      // The cast is needed because bind accepts any View; a root of another type throws
      // ClassCastException.
      return new ViewChatLinksPageBinding((RelativeLayout) rootView, boundFrame, list, noContentStub,
          notFound);
    }
    // Runs only after a break, naming the missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
