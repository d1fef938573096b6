/*
 * Wraps the mention_menu_block layout, a CardView root holding a single RecyclerView. Both inflate
 * methods end in bind. bind requires the mention_menu_list child to be present and throws a
 * NullPointerException naming it when it is absent.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class MentionMenuBlockBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final RecyclerView mentionMenuList;

  private MentionMenuBlockBinding(@NonNull CardView rootView,
      @NonNull RecyclerView mentionMenuList) {
    this.rootView = rootView;
    this.mentionMenuList = mentionMenuList;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static MentionMenuBlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MentionMenuBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that bind always receives the CardView root; the optional
    // addView then requires a non-null parent.
    View root = inflater.inflate(R.layout.mention_menu_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MentionMenuBlockBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The only required child; with one lookup, any exception from this method names
      // mention_menu_list.
      id = R.id.mention_menu_list;
      RecyclerView mentionMenuList = ViewBindings.findChildViewById(rootView, id);
      if (mentionMenuList == null) {
        break missingId;
      }

      // The cast needs the layout root to be a CardView; any other root type throws
      // ClassCastException even when the list is found.
      return new MentionMenuBlockBinding((CardView) rootView, mentionMenuList);
    }
    // id can only be R.id.mention_menu_list at this point, since that is the single lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
