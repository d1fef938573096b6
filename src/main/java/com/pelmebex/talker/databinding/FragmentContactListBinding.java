/*
 * Binds fragment_contact_list, a FrameLayout root holding the contact RecyclerView, three
 * LinearLayout panels, a Button, a floating action button and a FrameLayout overlay. Either
 * inflate builds the view tree and passes its root to bind. bind looks up each child id in a fixed
 * order and stores every view in a final field. A binding exists only when all seven children are
 * found; otherwise bind throws, so callers can read the fields without null checks.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelmebex.talker.R;

/**
 * Binding for fragment_contact_list.
 */
public final class FragmentContactListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView contactList;

  @NonNull
  public final LinearLayout noContentStub;

  @NonNull
  public final LinearLayout noContentFilteredStub;

  @NonNull
  public final LinearLayout notFoundView;

  @NonNull
  public final Button noContentSelectAll;

  @NonNull
  public final FloatingActionButton speedDial;

  @NonNull
  public final FrameLayout blockingOverlay;

  /**
   * Called only from bind, after every lookup has returned a view.
   */
  private FragmentContactListBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView contactList, @NonNull LinearLayout noContentStub, @NonNull LinearLayout noContentFilteredStub, @NonNull LinearLayout notFoundView, @NonNull Button noContentSelectAll, @NonNull FloatingActionButton speedDial, @NonNull FrameLayout blockingOverlay) {
    this.rootView = rootView;
    this.contactList = contactList;
    this.noContentStub = noContentStub;
    this.noContentFilteredStub = noContentFilteredStub;
    this.notFoundView = notFoundView;
    this.noContentSelectAll = noContentSelectAll;
    this.speedDial = speedDial;
    this.blockingOverlay = blockingOverlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContactListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params while attach stays false, so root is the view returned here;
    // when attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.fragment_contact_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactListBinding bind(@NonNull View rootView) {
    // id always holds the id being looked up, so when a lookup fails and control breaks out of the
    // labelled block, it names the first missing view.
    int id;
    missingId: {
      id = R.id.contact_list;
      // ViewBindings.findChildViewById returns null rather than throwing when no view under
      // rootView has the id, which is why each result is tested.
      RecyclerView contactList = ViewBindings.findChildViewById(rootView, id);
      if (contactList == null) {
        break missingId;
      }

      id = R.id.no_content_stub;
      LinearLayout noContentStub = ViewBindings.findChildViewById(rootView, id);
      if (noContentStub == null) {
        break missingId;
      }

      id = R.id.noContentFilteredStub;
      LinearLayout noContentFilteredStub = ViewBindings.findChildViewById(rootView, id);
      if (noContentFilteredStub == null) {
        break missingId;
      }

      id = R.id.notFoundView;
      LinearLayout notFoundView = ViewBindings.findChildViewById(rootView, id);
      if (notFoundView == null) {
        break missingId;
      }

      id = R.id.no_content_select_all;
      Button noContentSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (noContentSelectAll == null) {
        break missingId;
      }

      id = R.id.speed_dial;
      FloatingActionButton speedDial = ViewBindings.findChildViewById(rootView, id);
      if (speedDial == null) {
        break missingId;
      }

      id = R.id.blocking_overlay;
      FrameLayout blockingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blockingOverlay == null) {
        break missingId;
      }

      // Reached only once all seven lookups have succeeded; the cast throws ClassCastException if
      // rootView is not a FrameLayout.
      return new FragmentContactListBinding((FrameLayout) rootView, contactList, noContentStub, noContentFilteredStub, notFoundView, noContentSelectAll, speedDial, blockingOverlay);
    }
    // Example: if contact_list is found but no_content_stub is not, id is R.id.no_content_stub
    // here and the message ends with a name of the form package:id/no_content_stub.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
