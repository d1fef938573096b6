/*
 * Binds the chat screen's root RelativeLayout to nineteen child views found inside it, including
 * four ViewStub placeholders and several custom widgets. Either inflate variant inflates the chat
 * layout and hands the tree to bind. bind looks up the children one at a time in a fixed order and
 * builds the instance only when every lookup succeeds. The first missing child stops the search
 * and raises a NullPointerException carrying that child's resource name, and the final fields
 * reflect the tree as it stood when bind ran.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;
import com.pelmebex.talker.main.details.chat.PinnedBar;
import com.pelmebex.talker.main.details.chat.media.VoiceRecordPanel;

import ellevio.ui.elements.FreezableFrameLayout;
import ellevio.ui.elements.MaterialButton;
import ellevio.ui.elements.SearchNavigationBar;

public final class FragmentChatBinding implements ViewBinding {
  /**
   * Private; callers reach it through getRoot, typed as RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout container;

  /**
   * Holds the stub itself; once the stub's inflate() swaps in its layout, this field still points
   * at the detached stub, so the inflated view has to be taken from inflate()'s return value.
   */
  @NonNull
  public final ViewStub filePreviewBlock;

  @NonNull
  public final LinearLayout groupchatPanel;

  /**
   * Like filePreviewBlock, a stub reference that goes stale once the stub is inflated.
   */
  @NonNull
  public final ViewStub inputPanelBlock;

  @NonNull
  public final MaterialButton joinButton;

  @NonNull
  public final TextView joinChatButton;

  @NonNull
  public final LinearLayout joinChatPanel;

  @NonNull
  public final ProgressBar joinChatProgress;

  @NonNull
  public final FreezableFrameLayout keyboardPlaceHolder;

  /**
   * Also a stub reference with the same staleness after inflation.
   */
  @NonNull
  public final ViewStub linkedPanelBlock;

  @NonNull
  public final ViewStub mentionMenuBlock;

  @NonNull
  public final FragmentContainerView messagesContainer;

  @NonNull
  public final PinnedBar pinnedMessages;

  @NonNull
  public final MaterialButton removeButton;

  @NonNull
  public final SearchNavigationBar searchNavigation;

  @NonNull
  public final VoiceRecordPanel voiceRecordPanel;

  @NonNull
  public final LinearLayout webchatPanel;

  @NonNull
  public final TextView webchatTakeover;

  @NonNull
  public final ProgressBar webchatTakeoverProgress;

  private FragmentChatBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout container,
      @NonNull ViewStub filePreviewBlock, @NonNull LinearLayout groupchatPanel,
      @NonNull ViewStub inputPanelBlock, @NonNull MaterialButton joinButton,
      @NonNull TextView joinChatButton, @NonNull LinearLayout joinChatPanel,
      @NonNull ProgressBar joinChatProgress, @NonNull FreezableFrameLayout keyboardPlaceHolder,
      @NonNull ViewStub linkedPanelBlock, @NonNull ViewStub mentionMenuBlock,
      @NonNull FragmentContainerView messagesContainer, @NonNull PinnedBar pinnedMessages,
      @NonNull MaterialButton removeButton, @NonNull SearchNavigationBar searchNavigation,
      @NonNull VoiceRecordPanel voiceRecordPanel, @NonNull LinearLayout webchatPanel,
      @NonNull TextView webchatTakeover, @NonNull ProgressBar webchatTakeoverProgress) {
    this.rootView = rootView;
    this.container = container;
    this.filePreviewBlock = filePreviewBlock;
    this.groupchatPanel = groupchatPanel;
    this.inputPanelBlock = inputPanelBlock;
    this.joinButton = joinButton;
    this.joinChatButton = joinChatButton;
    this.joinChatPanel = joinChatPanel;
    this.joinChatProgress = joinChatProgress;
    this.keyboardPlaceHolder = keyboardPlaceHolder;
    this.linkedPanelBlock = linkedPanelBlock;
    this.mentionMenuBlock = mentionMenuBlock;
    this.messagesContainer = messagesContainer;
    this.pinnedMessages = pinnedMessages;
    this.removeButton = removeButton;
    this.searchNavigation = searchNavigation;
    this.voiceRecordPanel = voiceRecordPanel;
    this.webchatPanel = webchatPanel;
    this.webchatTakeover = webchatTakeover;
    this.webchatTakeoverProgress = webchatTakeoverProgress;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no layout params and is not attached; the caller adds it to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the layout's root instead of parent, which bind needs;
    // attaching is done by hand just below.
    View root = inflater.inflate(R.layout.fragment_chat, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and the first null wins: if both join_button and remove_button
    // were missing, id would be R.id.join_button at the break and only that name would reach the
    // message.
    missingId: {
      id = R.id.container;
      // findChildViewById searches below rootView, not rootView itself, and returns null when
      // rootView is not a ViewGroup, which sends control straight to the error path.
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // IDs here mix snake_case and camelCase, and each must match the layout exactly; the field
      // name is camelCase either way.
      id = R.id.file_preview_block;
      // A ViewStub removes itself from the tree when inflated, so this lookup succeeds only while
      // the stub, or another view with this ID, is still present.
      ViewStub filePreviewBlock = ViewBindings.findChildViewById(rootView, id);
      if (filePreviewBlock == null) {
        break missingId;
      }

      id = R.id.groupchat_panel;
      LinearLayout groupchatPanel = ViewBindings.findChildViewById(rootView, id);
      if (groupchatPanel == null) {
        break missingId;
      }

      id = R.id.input_panel_block;
      ViewStub inputPanelBlock = ViewBindings.findChildViewById(rootView, id);
      if (inputPanelBlock == null) {
        break missingId;
      }

      id = R.id.join_button;
      MaterialButton joinButton = ViewBindings.findChildViewById(rootView, id);
      if (joinButton == null) {
        break missingId;
      }

      id = R.id.joinChatButton;
      TextView joinChatButton = ViewBindings.findChildViewById(rootView, id);
      if (joinChatButton == null) {
        break missingId;
      }

      id = R.id.join_chat_panel;
      LinearLayout joinChatPanel = ViewBindings.findChildViewById(rootView, id);
      if (joinChatPanel == null) {
        break missingId;
      }

      id = R.id.joinChatProgress;
      ProgressBar joinChatProgress = ViewBindings.findChildViewById(rootView, id);
      if (joinChatProgress == null) {
        break missingId;
      }

      id = R.id.keyboardPlaceHolder;
      FreezableFrameLayout keyboardPlaceHolder = ViewBindings.findChildViewById(rootView, id);
      if (keyboardPlaceHolder == null) {
        break missingId;
      }

      id = R.id.linked_panel_block;
      ViewStub linkedPanelBlock = ViewBindings.findChildViewById(rootView, id);
      if (linkedPanelBlock == null) {
        break missingId;
      }

      id = R.id.mention_menu_block;
      ViewStub mentionMenuBlock = ViewBindings.findChildViewById(rootView, id);
      if (mentionMenuBlock == null) {
        break missingId;
      }

      id = R.id.messagesContainer;
      FragmentContainerView messagesContainer = ViewBindings.findChildViewById(rootView, id);
      if (messagesContainer == null) {
        break missingId;
      }

      id = R.id.pinnedMessages;
      // Assigned to PinnedBar; a view of another class under this ID fails with ClassCastException
      // here instead of the missing-view error, since only null is checked.
      PinnedBar pinnedMessages = ViewBindings.findChildViewById(rootView, id);
      if (pinnedMessages == null) {
        break missingId;
      }

      id = R.id.remove_button;
      MaterialButton removeButton = ViewBindings.findChildViewById(rootView, id);
      if (removeButton == null) {
        break missingId;
      }

      id = R.id.searchNavigation;
      SearchNavigationBar searchNavigation = ViewBindings.findChildViewById(rootView, id);
      if (searchNavigation == null) {
        break missingId;
      }

      id = R.id.voiceRecordPanel;
      VoiceRecordPanel voiceRecordPanel = ViewBindings.findChildViewById(rootView, id);
      if (voiceRecordPanel == null) {
        break missingId;
      }

      id = R.id.webchat_panel;
      LinearLayout webchatPanel = ViewBindings.findChildViewById(rootView, id);
      if (webchatPanel == null) {
        break missingId;
      }

      id = R.id.webchatTakeover;
      TextView webchatTakeover = ViewBindings.findChildViewById(rootView, id);
      if (webchatTakeover == null) {
        break missingId;
      }

      id = R.id.webchatTakeoverProgress;
      ProgressBar webchatTakeoverProgress = ViewBindings.findChildViewById(rootView, id);
      if (webchatTakeoverProgress == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout; any other root type throws
      // ClassCastException here, after every child lookup has already passed.
      return new FragmentChatBinding((RelativeLayout) rootView, container, filePreviewBlock,
          groupchatPanel, inputPanelBlock, joinButton, joinChatButton, joinChatPanel,
          joinChatProgress, keyboardPlaceHolder, linkedPanelBlock, mentionMenuBlock,
          messagesContainer, pinnedMessages, removeButton, searchNavigation, voiceRecordPanel,
          webchatPanel, webchatTakeover, webchatTakeoverProgress);
    }
    // id still holds the ID of the failed lookup; getResourceName turns it into the
    // package:type/name text placed in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
