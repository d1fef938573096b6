/*
 * Binds a media page with a RelativeLayout root to four children: a BoundRelativeLayout frame, a
 * RecyclerView list, a no-content LinearLayout and a not-found TextView. inflate creates the
 * layout and passes the root to bind. bind looks the children up in that order and builds the
 * object only when each one is present; the first id not found is named in a NullPointerException.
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

public final class ViewChatMediaPageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed BoundRelativeLayout, so the view with id bound_frame must be that class or a subclass
   * for the lookup assignment to succeed.
   */
  @NonNull
  public final BoundRelativeLayout boundFrame;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayout noContentStub;

  @NonNull
  public final TextView notFound;

  /**
   * Only bind constructs this, after all four lookups returned non-null views.
   */
  private ViewChatMediaPageBinding(@NonNull RelativeLayout rootView,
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
  public static ViewChatMediaPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatMediaPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the page root, not the parent, the value handed to bind. attachToParent true
    // requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.view_chat_media_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatMediaPageBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error
    int id;
    // A failed lookup breaks out with its id still set, skipping the return; a complete page
    // returns from inside the block.
    missingId: {
      id = R.id.bound_frame;
      // Searches beneath rootView only, so the root cannot satisfy its own child lookups.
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

      // A root that is not a RelativeLayout fails this cast with ClassCastException.
      return new ViewChatMediaPageBinding((RelativeLayout) rootView, boundFrame, list,
          noContentStub, notFound);
    }
    // For a page missing both list and not_found, list is named, since it is searched earlier and
    // the break ends the lookups.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
