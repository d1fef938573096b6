/*
 * Binds the contact picker layout, a FrameLayout root holding a contact RecyclerView, a not-found
 * message, a TouchScrollBar, a sticky index overlay and a blocking overlay. inflate leads to bind,
 * which finds each view by id in a fixed order and only then builds the object. A missing id makes
 * bind throw with the resource name of the first view not found.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;
import com.gardeza.materialscrollbar.TouchScrollBar;

import ellevio.ui.elements.BoundRelativeLayout;
import ellevio.ui.layout.StickyIndexOverlay;

public final class FragmentPickContactBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View blockingOverlay;

  /**
   * Typed as BoundRelativeLayout, so if the layout declares bound_frame with a different class,
   * bind fails with ClassCastException at that lookup.
   */
  @NonNull
  public final BoundRelativeLayout boundFrame;

  @NonNull
  public final RecyclerView contactList;

  @NonNull
  public final TextView notFound;

  @NonNull
  public final StickyIndexOverlay personalStickyIndex;

  /**
   * Found by id only; it is not attached to contactList anywhere in this class.
   */
  @NonNull
  public final TouchScrollBar scrollBar;

  private FragmentPickContactBinding(@NonNull FrameLayout rootView,
      @NonNull View blockingOverlay, @NonNull BoundRelativeLayout boundFrame,
      @NonNull RecyclerView contactList, @NonNull TextView notFound,
      @NonNull StickyIndexOverlay personalStickyIndex, @NonNull TouchScrollBar scrollBar) {
    this.rootView = rootView;
    this.blockingOverlay = blockingOverlay;
    this.boundFrame = boundFrame;
    this.contactList = contactList;
    this.notFound = notFound;
    this.personalStickyIndex = personalStickyIndex;
    this.scrollBar = scrollBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPickContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPickContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false so it returns the layout root rather than the parent; attaching is
    // done below, and a null parent with attachToParent true throws there.
    View root = inflater.inflate(R.layout.fragment_pick_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPickContactBinding bind(@NonNull View rootView) {
    // Set before each lookup so that after a break it identifies the view that was missing.
    int id;
    missingId: {
      id = R.id.blockingOverlay;
      View blockingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blockingOverlay == null) {
        break missingId;
      }

      // The ids bound_frame, contact_list, not_found and personal_sticky_index are snake_case
      // while their fields are camelCase; the layout has to define the names used here.
      id = R.id.bound_frame;
      BoundRelativeLayout boundFrame = ViewBindings.findChildViewById(rootView, id);
      if (boundFrame == null) {
        break missingId;
      }

      id = R.id.contact_list;
      RecyclerView contactList = ViewBindings.findChildViewById(rootView, id);
      if (contactList == null) {
        break missingId;
      }

      id = R.id.not_found;
      TextView notFound = ViewBindings.findChildViewById(rootView, id);
      if (notFound == null) {
        break missingId;
      }

      id = R.id.personal_sticky_index;
      StickyIndexOverlay personalStickyIndex = ViewBindings.findChildViewById(rootView, id);
      if (personalStickyIndex == null) {
        break missingId;
      }

      id = R.id.scrollBar;
      TouchScrollBar scrollBar = ViewBindings.findChildViewById(rootView, id);
      if (scrollBar == null) {
        break missingId;
      }

      // Built only when all six lookups succeed; the FrameLayout cast on the root is the last
      // check and throws ClassCastException for any other root type.
      return new FragmentPickContactBinding((FrameLayout) rootView, blockingOverlay, boundFrame,
          contactList, notFound, personalStickyIndex, scrollBar);
    }
    // Reached only through a break, with id naming the failed lookup, for example R.id.scrollBar
    // when the scroll bar is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
