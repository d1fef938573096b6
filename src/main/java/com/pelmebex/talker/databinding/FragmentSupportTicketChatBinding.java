/*
 * Binds the views of the fragment_support_ticket_chat layout, rooted at a RelativeLayout, to
 * sixteen typed final fields, several of them widgets from ellevio.ui.elements. inflate inflates
 * the layout without attaching it, adds it to a parent if asked, and passes the root to bind. bind
 * can also be called directly on an already inflated tree. bind looks up each child in a fixed
 * order and builds an instance only when all are present, so every public field is non-null for
 * the life of the binding.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.EditText;
import ellevio.ui.elements.FreezableFrameLayout;
import ellevio.ui.elements.OperationButton;

public final class FragmentSupportTicketChatBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View blockingOverlay;

  @NonNull
  public final LinearLayout bottomPanel;

  @NonNull
  public final ImageView chatBackground;

  /**
   * Read from R.id.create_new, while the ticket-list binding's field of the same name reads
   * R.id.createNew; they are different IDs, so renaming one in XML does not affect the other.
   */
  @NonNull
  public final OperationButton createNew;

  @NonNull
  public final ImageView emojiToggleButton;

  @NonNull
  public final LinearLayout inputPanel;

  @NonNull
  public final FreezableFrameLayout keyboardPlaceHolder;

  @NonNull
  public final RecyclerView listView;

  /**
   * Two ProgressBars are bound: this one from loading_indicator and sendingIndicator from
   * sending_indicator. They are separate views, so each needs its own visibility handling.
   */
  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final ImageView noMessageImage;

  @NonNull
  public final LinearLayout noMessagesStub;

  @NonNull
  public final TextView noMessagesText;

  @NonNull
  public final ImageView selectAttachButton;

  @NonNull
  public final ImageView sendButton;

  @NonNull
  public final ProgressBar sendingIndicator;

  /**
   * This is ellevio.ui.elements.EditText, not android.widget.EditText. A platform EditText with
   * the text_input ID would fail the cast in bind.
   */
  @NonNull
  public final EditText textInput;

  /**
   * Private, so every instance comes from bind, which has already checked all sixteen view
   * arguments for null.
   */
  private FragmentSupportTicketChatBinding(@NonNull RelativeLayout rootView,
      @NonNull View blockingOverlay, @NonNull LinearLayout bottomPanel,
      @NonNull ImageView chatBackground, @NonNull OperationButton createNew,
      @NonNull ImageView emojiToggleButton, @NonNull LinearLayout inputPanel,
      @NonNull FreezableFrameLayout keyboardPlaceHolder, @NonNull RecyclerView listView,
      @NonNull ProgressBar loadingIndicator, @NonNull ImageView noMessageImage,
      @NonNull LinearLayout noMessagesStub, @NonNull TextView noMessagesText,
      @NonNull ImageView selectAttachButton, @NonNull ImageView sendButton,
      @NonNull ProgressBar sendingIndicator, @NonNull EditText textInput) {
    this.rootView = rootView;
    this.blockingOverlay = blockingOverlay;
    this.bottomPanel = bottomPanel;
    this.chatBackground = chatBackground;
    this.createNew = createNew;
    this.emojiToggleButton = emojiToggleButton;
    this.inputPanel = inputPanel;
    this.keyboardPlaceHolder = keyboardPlaceHolder;
    this.listView = listView;
    this.loadingIndicator = loadingIndicator;
    this.noMessageImage = noMessageImage;
    this.noMessagesStub = noMessagesStub;
    this.noMessagesText = noMessagesText;
    this.selectAttachButton = selectAttachButton;
    this.sendButton = sendButton;
    this.sendingIndicator = sendingIndicator;
    this.textInput = textInput;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSupportTicketChatBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has nothing to build layout params from, so layout_
    // attributes on the root RelativeLayout are not applied at this point.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSupportTicketChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the RelativeLayout root itself; with true it
    // would return the parent, and the cast in bind would fail.
    View root = inflater.inflate(R.layout.fragment_support_ticket_chat, parent, false);
    // A true flag needs a non-null parent; with a null parent the addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSupportTicketChatBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    // The labelled block lets each failed lookup skip the constructor call and fall to the error
    // path, with id holding the last ID tried.
    missingId: {
      // R.id values are app-wide (blocking_overlay and loading_indicator are also read by the
      // ticket-list binding), so only the subtree of the given rootView decides which views are
      // found.
      id = R.id.blocking_overlay;
      View blockingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blockingOverlay == null) {
        break missingId;
      }

      id = R.id.bottom_panel;
      LinearLayout bottomPanel = ViewBindings.findChildViewById(rootView, id);
      if (bottomPanel == null) {
        break missingId;
      }

      id = R.id.chatBackground;
      ImageView chatBackground = ViewBindings.findChildViewById(rootView, id);
      if (chatBackground == null) {
        break missingId;
      }

      id = R.id.create_new;
      OperationButton createNew = ViewBindings.findChildViewById(rootView, id);
      if (createNew == null) {
        break missingId;
      }

      id = R.id.emoji_toggle_button;
      ImageView emojiToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (emojiToggleButton == null) {
        break missingId;
      }

      id = R.id.input_panel;
      LinearLayout inputPanel = ViewBindings.findChildViewById(rootView, id);
      if (inputPanel == null) {
        break missingId;
      }

      id = R.id.keyboardPlaceHolder;
      // FreezableFrameLayout and OperationButton come from ellevio.ui.elements. The XML must
      // declare those classes, or the implicit cast here throws ClassCastException.
      FreezableFrameLayout keyboardPlaceHolder = ViewBindings.findChildViewById(rootView, id);
      if (keyboardPlaceHolder == null) {
        break missingId;
      }

      id = R.id.listView;
      RecyclerView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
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

      id = R.id.select_attach_button;
      ImageView selectAttachButton = ViewBindings.findChildViewById(rootView, id);
      if (selectAttachButton == null) {
        break missingId;
      }

      id = R.id.send_button;
      ImageView sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.sending_indicator;
      ProgressBar sendingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (sendingIndicator == null) {
        break missingId;
      }

      // text_input is checked last, so its absence is reported only when all fifteen earlier views
      // were found; e.g. if both send_button and text_input are missing, the message names
      // send_button.
      id = R.id.text_input;
      EditText textInput = ViewBindings.findChildViewById(rootView, id);
      if (textInput == null) {
        break missingId;
      }

      // The cast requires rootView to be the RelativeLayout at the layout's root; any other view
      // type throws ClassCastException.
      return new FragmentSupportTicketChatBinding((RelativeLayout) rootView, blockingOverlay,
          bottomPanel, chatBackground, createNew, emojiToggleButton, inputPanel,
          keyboardPlaceHolder, listView, loadingIndicator, noMessageImage, noMessagesStub,
          noMessagesText, selectAttachButton, sendButton, sendingIndicator, textInput);
    }
    // getResourceName turns the failed ID into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is an unchecked NullPointerException, so callers that do not catch it fail at
    // inflate or bind time rather than later, when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
