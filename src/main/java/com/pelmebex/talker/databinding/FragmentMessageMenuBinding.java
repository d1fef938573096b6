/*
 * Holds typed references to the views of the message menu layout, so callers reach each menu row
 * without repeated lookups. A caller either inflates the layout through one of the two inflate
 * overloads or passes an already inflated view tree to bind. Both paths end in bind, which looks
 * up every required child by id and only then calls the private constructor. If any id is missing,
 * bind stops at the first missing view and throws, so a binding never exists with only some of its
 * views filled. The root must be a BoundLinearLayout, because bind casts it to that type.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.BoundLinearLayout;

/**
 * Each public field is final and set once in the constructor, so a binding reflects only the view
 * tree it was built from and has to be rebuilt if that layout is inflated again.
 */
public final class FragmentMessageMenuBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it with the narrower BoundLinearLayout
   * type that the ViewBinding contract allows.
   */
  @NonNull
  private final BoundLinearLayout rootView;

  @NonNull
  public final LinearLayout menuCopy;

  @NonNull
  public final LinearLayout menuDelete;

  /**
   * Typed as a plain View, so without a cast only View methods are available on it; the same holds
   * for menuReactionsD and menuReactionsT.
   */
  @NonNull
  public final View menuDeleteT;

  @NonNull
  public final LinearLayout menuEdit;

  @NonNull
  public final LinearLayout menuForward;

  @NonNull
  public final LinearLayout menuMultiselect;

  @NonNull
  public final LinearLayout menuMyReaction;

  @NonNull
  public final LinearLayout menuPin;

  @NonNull
  public final LinearLayout menuReactions;

  @NonNull
  public final View menuReactionsD;

  @NonNull
  public final View menuReactionsT;

  @NonNull
  public final LinearLayout menuReply;

  @NonNull
  public final LinearLayout menuReportIssue;

  @NonNull
  public final LinearLayout menuRetry;

  @NonNull
  public final LinearLayout menuSaveTo;

  @NonNull
  public final TextView menuSaveToTitle;

  @NonNull
  public final LinearLayout menuSend;

  @NonNull
  public final LinearLayout menuShare;

  @NonNull
  public final LinearLayout menuShareFileLink;

  @NonNull
  public final LinearLayout menuShareFileStream;

  @NonNull
  public final LinearLayout menuUnpin;

  /**
   * The one RecyclerView in this menu; bind only finds it, and no adapter or layout manager is set
   * on it in this class.
   */
  @NonNull
  public final RecyclerView recent;

  @NonNull
  public final ImageView recentAdd;

  /**
   * Private so that instances come only from bind, which has already checked that none of these
   * arguments is null.
   */
  private FragmentMessageMenuBinding(@NonNull BoundLinearLayout rootView,
      @NonNull LinearLayout menuCopy, @NonNull LinearLayout menuDelete, @NonNull View menuDeleteT,
      @NonNull LinearLayout menuEdit, @NonNull LinearLayout menuForward,
      @NonNull LinearLayout menuMultiselect, @NonNull LinearLayout menuMyReaction,
      @NonNull LinearLayout menuPin, @NonNull LinearLayout menuReactions,
      @NonNull View menuReactionsD, @NonNull View menuReactionsT, @NonNull LinearLayout menuReply,
      @NonNull LinearLayout menuReportIssue, @NonNull LinearLayout menuRetry,
      @NonNull LinearLayout menuSaveTo, @NonNull TextView menuSaveToTitle,
      @NonNull LinearLayout menuSend, @NonNull LinearLayout menuShare,
      @NonNull LinearLayout menuShareFileLink, @NonNull LinearLayout menuShareFileStream,
      @NonNull LinearLayout menuUnpin, @NonNull RecyclerView recent, @NonNull ImageView recentAdd) {
    this.rootView = rootView;
    this.menuCopy = menuCopy;
    this.menuDelete = menuDelete;
    this.menuDeleteT = menuDeleteT;
    this.menuEdit = menuEdit;
    this.menuForward = menuForward;
    this.menuMultiselect = menuMultiselect;
    this.menuMyReaction = menuMyReaction;
    this.menuPin = menuPin;
    this.menuReactions = menuReactions;
    this.menuReactionsD = menuReactionsD;
    this.menuReactionsT = menuReactionsT;
    this.menuReply = menuReply;
    this.menuReportIssue = menuReportIssue;
    this.menuRetry = menuRetry;
    this.menuSaveTo = menuSaveTo;
    this.menuSaveToTitle = menuSaveToTitle;
    this.menuSend = menuSend;
    this.menuShare = menuShare;
    this.menuShareFileLink = menuShareFileLink;
    this.menuShareFileStream = menuShareFileStream;
    this.menuUnpin = menuUnpin;
    this.recent = recent;
    this.recentAdd = recentAdd;
  }

  /**
   * Returns the same root instance on every call, the view whose descendants all the public fields
   * point into.
   */
  @Override
  @NonNull
  public BoundLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMessageMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and attachToParent false, so the root is inflated without parent
    // layout params and left detached; the caller must add getRoot to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMessageMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false so that it returns the layout's own root rather than the
    // parent, which is what bind must receive; the parent, when given, only supplies layout params
    // here.
    View root = inflater.inflate(R.layout.fragment_message_menu, parent, false);
    if (attachToParent) {
      // Precondition: parent must not be null when attachToParent is true, otherwise this call
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any already inflated view tree, not only one produced by inflate, as long as it
   * contains every id below and its root is a BoundLinearLayout.
   */
  @NonNull
  public static FragmentMessageMenuBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so when a lookup fails it still holds the id of the missing view
    // for the error message after the block.
    int id;
    // Labeled block: each failed lookup breaks out to the throw at the end, while success returns
    // from inside, so the code after the block runs only on failure.
    missingId: {
      // Lookups run in a fixed order, so if several ids are missing only the first in this order
      // is reported.
      id = R.id.menuCopy;
      // Searches the views below rootView for the id and yields null when none matches; the result
      // is assigned to the declared type without a check, so a view with this id but another class
      // fails with ClassCastException.
      LinearLayout menuCopy = ViewBindings.findChildViewById(rootView, id);
      if (menuCopy == null) {
        break missingId;
      }

      id = R.id.menuDelete;
      LinearLayout menuDelete = ViewBindings.findChildViewById(rootView, id);
      if (menuDelete == null) {
        break missingId;
      }

      id = R.id.menuDeleteT;
      View menuDeleteT = ViewBindings.findChildViewById(rootView, id);
      if (menuDeleteT == null) {
        break missingId;
      }

      id = R.id.menuEdit;
      LinearLayout menuEdit = ViewBindings.findChildViewById(rootView, id);
      if (menuEdit == null) {
        break missingId;
      }

      id = R.id.menuForward;
      LinearLayout menuForward = ViewBindings.findChildViewById(rootView, id);
      if (menuForward == null) {
        break missingId;
      }

      id = R.id.menuMultiselect;
      LinearLayout menuMultiselect = ViewBindings.findChildViewById(rootView, id);
      if (menuMultiselect == null) {
        break missingId;
      }

      id = R.id.menuMyReaction;
      LinearLayout menuMyReaction = ViewBindings.findChildViewById(rootView, id);
      if (menuMyReaction == null) {
        break missingId;
      }

      id = R.id.menuPin;
      LinearLayout menuPin = ViewBindings.findChildViewById(rootView, id);
      if (menuPin == null) {
        break missingId;
      }

      id = R.id.menuReactions;
      LinearLayout menuReactions = ViewBindings.findChildViewById(rootView, id);
      if (menuReactions == null) {
        break missingId;
      }

      id = R.id.menuReactionsD;
      View menuReactionsD = ViewBindings.findChildViewById(rootView, id);
      if (menuReactionsD == null) {
        break missingId;
      }

      id = R.id.menuReactionsT;
      View menuReactionsT = ViewBindings.findChildViewById(rootView, id);
      if (menuReactionsT == null) {
        break missingId;
      }

      id = R.id.menuReply;
      LinearLayout menuReply = ViewBindings.findChildViewById(rootView, id);
      if (menuReply == null) {
        break missingId;
      }

      id = R.id.menuReportIssue;
      LinearLayout menuReportIssue = ViewBindings.findChildViewById(rootView, id);
      if (menuReportIssue == null) {
        break missingId;
      }

      id = R.id.menuRetry;
      LinearLayout menuRetry = ViewBindings.findChildViewById(rootView, id);
      if (menuRetry == null) {
        break missingId;
      }

      id = R.id.menuSaveTo;
      LinearLayout menuSaveTo = ViewBindings.findChildViewById(rootView, id);
      if (menuSaveTo == null) {
        break missingId;
      }

      id = R.id.menuSaveToTitle;
      TextView menuSaveToTitle = ViewBindings.findChildViewById(rootView, id);
      if (menuSaveToTitle == null) {
        break missingId;
      }

      id = R.id.menuSend;
      LinearLayout menuSend = ViewBindings.findChildViewById(rootView, id);
      if (menuSend == null) {
        break missingId;
      }

      id = R.id.menuShare;
      LinearLayout menuShare = ViewBindings.findChildViewById(rootView, id);
      if (menuShare == null) {
        break missingId;
      }

      id = R.id.menuShareFileLink;
      LinearLayout menuShareFileLink = ViewBindings.findChildViewById(rootView, id);
      if (menuShareFileLink == null) {
        break missingId;
      }

      id = R.id.menuShareFileStream;
      LinearLayout menuShareFileStream = ViewBindings.findChildViewById(rootView, id);
      if (menuShareFileStream == null) {
        break missingId;
      }

      id = R.id.menuUnpin;
      LinearLayout menuUnpin = ViewBindings.findChildViewById(rootView, id);
      if (menuUnpin == null) {
        break missingId;
      }

      id = R.id.recent;
      RecyclerView recent = ViewBindings.findChildViewById(rootView, id);
      if (recent == null) {
        break missingId;
      }

      id = R.id.recentAdd;
      ImageView recentAdd = ViewBindings.findChildViewById(rootView, id);
      if (recentAdd == null) {
        break missingId;
      }

      // Reached only after all twenty-three lookups succeeded; the cast throws ClassCastException
      // if the root view is not a BoundLinearLayout.
      return new FragmentMessageMenuBinding((BoundLinearLayout) rootView, menuCopy, menuDelete,
          menuDeleteT, menuEdit, menuForward, menuMultiselect, menuMyReaction, menuPin,
          menuReactions, menuReactionsD, menuReactionsT, menuReply, menuReportIssue, menuRetry,
          menuSaveTo, menuSaveToTitle, menuSend, menuShare, menuShareFileLink, menuShareFileStream,
          menuUnpin, recent, recentAdd);
    }
    // Turns the numeric id still held in id into its full resource name, in the package:type/entry
    // form, so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown for the missing view, with the resource name from the line
    // above in its message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
