/*
 * Binds the view_create_group layout: a LinearLayout root with an AppCompatEditText filter, a
 * members RecyclerView and a not-found TextView. Every inflation goes through bind. bind looks the
 * three children up by id in turn and throws a NullPointerException naming the first one it cannot
 * find; only when all are present does it build the binding.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewCreateGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatEditText filter;

  @NonNull
  public final RecyclerView membersList;

  @NonNull
  public final TextView notFound;

  private ViewCreateGroupBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatEditText filter, @NonNull RecyclerView membersList,
      @NonNull TextView notFound) {
    this.rootView = rootView;
    this.filter = filter;
    this.membersList = membersList;
    this.notFound = notFound;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCreateGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent, so the root gets no container layout parameters and
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCreateGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_create_group, parent, false);
    if (attachToParent) {
      // Attached only after inflation, so the returned binding's root is the layout itself; a null
      // parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCreateGroupBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so the failure path after the block reports the id whose lookup
    // came back null.
    int id;
    missingId: {
      id = R.id.filter;
      AppCompatEditText filter = ViewBindings.findChildViewById(rootView, id);
      if (filter == null) {
        break missingId;
      }

      id = R.id.members_list;
      RecyclerView membersList = ViewBindings.findChildViewById(rootView, id);
      if (membersList == null) {
        break missingId;
      }

      id = R.id.not_found;
      TextView notFound = ViewBindings.findChildViewById(rootView, id);
      if (notFound == null) {
        break missingId;
      }

      // Reached only once filter, members_list and not_found were all found; a root that is not a
      // LinearLayout fails on this cast.
      return new ViewCreateGroupBinding((LinearLayout) rootView, filter, membersList, notFound);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
