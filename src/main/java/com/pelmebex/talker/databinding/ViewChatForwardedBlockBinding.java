/*
 * Binds the forwarded-message block, whose layout is inflated straight into a parent the caller
 * supplies. The binding root is that parent, not a view of its own, and bind looks up the
 * QuoteLinearLayout block and the forwarded name text inside it. A missing child stops binding
 * with a NullPointerException naming its ID.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.QuoteLinearLayout;

// @formatter:off
@SuppressWarnings("all")
public final class ViewChatForwardedBlockBinding implements ViewBinding {
  /**
   * Holds the parent the layout was inflated into, or the view passed to bind; it is typed View
   * because bind stores any root without a cast.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final QuoteLinearLayout forwardedBlock;

  @NonNull
  public final TextView forwardedName;

  private ViewChatForwardedBlockBinding(@NonNull View rootView,
      @NonNull QuoteLinearLayout forwardedBlock, @NonNull TextView forwardedName) {
    this.rootView = rootView;
    this.forwardedBlock = forwardedBlock;
    this.forwardedName = forwardedName;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatForwardedBlockBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is rejected before inflation with a NullPointerException whose message is
    // "parent", and no overload exists without a parent.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, so bind then searches parent
    // for the two IDs.
    inflater.inflate(R.layout.view_chat_forwarded_block, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewChatForwardedBlockBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.forwarded_block;
      QuoteLinearLayout forwardedBlock = ViewBindings.findChildViewById(rootView, id);
      if (forwardedBlock == null) {
        break missingId;
      }

      id = R.id.forwarded_name;
      TextView forwardedName = ViewBindings.findChildViewById(rootView, id);
      if (forwardedName == null) {
        break missingId;
      }

      // rootView is stored as passed, with no cast, so any View that contains both children binds.
      return new ViewChatForwardedBlockBinding(rootView, forwardedBlock, forwardedName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
// @formatter:on
