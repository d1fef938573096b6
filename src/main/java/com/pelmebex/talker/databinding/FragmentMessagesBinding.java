/*
 * Gathers the views of the message list screen into one object whose root must be a FrameLayout.
 * inflate creates the layout and passes its root to bind, and bind finds each child by id in a
 * fixed order, throwing on the first one missing. The floating date is the one nested binding: its
 * view is found here and handed to ViewChatDateSeparatorBinding.bind, so that binding's own
 * lookups also run as part of this one.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelmebex.talker.R;
import com.pelmebex.talker.main.details.chat.ReadByPopover;

public final class FragmentMessagesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView chatBackground;

  /**
   * Unlike the other fields this holds a binding rather than a view; the views inside the
   * floatingDate view are reached through that nested object.
   */
  @NonNull
  public final ViewChatDateSeparatorBinding floatingDate;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final FrameLayout mentions;

  @NonNull
  public final FloatingActionButton mentionsButton;

  @NonNull
  public final TextView mentionsButtonCount;

  @NonNull
  public final RecyclerView messages;

  @NonNull
  public final ImageView noMessageImage;

  @NonNull
  public final LinearLayout noMessagesStub;

  @NonNull
  public final TextView noMessagesText;

  @NonNull
  public final ReadByPopover readByPopover;

  @NonNull
  public final FloatingActionButton scrollButton;

  @NonNull
  public final TextView scrollButtonUnreads;

  private FragmentMessagesBinding(@NonNull FrameLayout rootView, @NonNull ImageView chatBackground,
      @NonNull ViewChatDateSeparatorBinding floatingDate,
      @NonNull ProgressBar loadingIndicator, @NonNull FrameLayout mentions,
      @NonNull FloatingActionButton mentionsButton, @NonNull TextView mentionsButtonCount,
      @NonNull RecyclerView messages, @NonNull ImageView noMessageImage,
      @NonNull LinearLayout noMessagesStub, @NonNull TextView noMessagesText,
      @NonNull ReadByPopover readByPopover, @NonNull FloatingActionButton scrollButton,
      @NonNull TextView scrollButtonUnreads) {
    this.rootView = rootView;
    this.chatBackground = chatBackground;
    this.floatingDate = floatingDate;
    this.loadingIndicator = loadingIndicator;
    this.mentions = mentions;
    this.mentionsButton = mentionsButton;
    this.mentionsButtonCount = mentionsButtonCount;
    this.messages = messages;
    this.noMessageImage = noMessageImage;
    this.noMessagesStub = noMessagesStub;
    this.noMessagesText = noMessagesText;
    this.readByPopover = readByPopover;
    this.scrollButton = scrollButton;
    this.scrollButtonUnreads = scrollButtonUnreads;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false even when attachToParent is true, so it returns the layout root and
    // not the parent, which is what bind expects.
    View root = inflater.inflate(R.layout.fragment_messages, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMessagesBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names the view that was missing.
    int id;
    missingId: {
      id = R.id.chatBackground;
      ImageView chatBackground = ViewBindings.findChildViewById(rootView, id);
      if (chatBackground == null) {
        break missingId;
      }

      id = R.id.floatingDate;
      // Looked up as a plain View because it is wrapped in a binding on the next step rather than
      // stored directly.
      View floatingDate = ViewBindings.findChildViewById(rootView, id);
      if (floatingDate == null) {
        break missingId;
      }
      // Runs the nested binding's own lookups inside floatingDate; a failure there is thrown by
      // that bind call, not by the missingId path of this method, and it happens before the
      // remaining ids here are checked.
      ViewChatDateSeparatorBinding binding_floatingDate = ViewChatDateSeparatorBinding.bind(floatingDate);

      // The layout ids loading_indicator and no_messages_stub are snake_case while their fields
      // are camelCase; the id names used in these lookups are what the layout has to define.
      id = R.id.loading_indicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.mentions;
      FrameLayout mentions = ViewBindings.findChildViewById(rootView, id);
      if (mentions == null) {
        break missingId;
      }

      id = R.id.mentionsButton;
      FloatingActionButton mentionsButton = ViewBindings.findChildViewById(rootView, id);
      if (mentionsButton == null) {
        break missingId;
      }

      id = R.id.mentionsButtonCount;
      TextView mentionsButtonCount = ViewBindings.findChildViewById(rootView, id);
      if (mentionsButtonCount == null) {
        break missingId;
      }

      id = R.id.messages;
      RecyclerView messages = ViewBindings.findChildViewById(rootView, id);
      if (messages == null) {
        break missingId;
      }

      id = R.id.noMessageImage;
      ImageView noMessageImage = ViewBindings.findChildViewById(rootView, id);
      if (noMessageImage == null) {
        break missingId;
      }

      id = R.id.no_messages_stub;
      LinearLayout noMessagesStub = ViewBindings.findChildViewById(rootView, id);
      if (noMessagesStub == null) {
        break missingId;
      }

      id = R.id.noMessagesText;
      TextView noMessagesText = ViewBindings.findChildViewById(rootView, id);
      if (noMessagesText == null) {
        break missingId;
      }

      id = R.id.readByPopover;
      ReadByPopover readByPopover = ViewBindings.findChildViewById(rootView, id);
      if (readByPopover == null) {
        break missingId;
      }

      id = R.id.scrollButton;
      FloatingActionButton scrollButton = ViewBindings.findChildViewById(rootView, id);
      if (scrollButton == null) {
        break missingId;
      }

      id = R.id.scrollButtonUnreads;
      TextView scrollButtonUnreads = ViewBindings.findChildViewById(rootView, id);
      if (scrollButtonUnreads == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups and the nested bind succeed; the root cast throws
      // ClassCastException if the root is not a FrameLayout.
      return new FragmentMessagesBinding((FrameLayout) rootView, chatBackground,
          binding_floatingDate, loadingIndicator, mentions, mentionsButton, mentionsButtonCount,
          messages, noMessageImage, noMessagesStub, noMessagesText, readByPopover, scrollButton,
          scrollButtonUnreads);
    }
    // Reached only through a break, with id still naming the lookup that failed, for example
    // R.id.mentions when the mentions frame is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
