/*
 * Binds input_panel_block, a LinearLayout root with a text field and four ImageView buttons. bind
 * resolves the emoji toggle, text input, attach, voice and send views in that order, and throws on
 * the first one it cannot find.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.EditText;

/**
 * Binding for input_panel_block.
 */
public final class InputPanelBlockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView emojiToggleButton;

  /**
   * This is ellevio.ui.elements.EditText, not android.widget.EditText. The lookup in bind casts to
   * this class, so the view under text_input must be of that type.
   */
  @NonNull
  public final EditText textInput;

  @NonNull
  public final ImageView selectAttachButton;

  @NonNull
  public final ImageView recordVoiceButton;

  @NonNull
  public final ImageView sendButton;

  private InputPanelBlockBinding(@NonNull LinearLayout rootView, @NonNull ImageView emojiToggleButton, @NonNull EditText textInput, @NonNull ImageView selectAttachButton, @NonNull ImageView recordVoiceButton, @NonNull ImageView sendButton) {
    this.rootView = rootView;
    this.emojiToggleButton = emojiToggleButton;
    this.textInput = textInput;
    this.selectAttachButton = selectAttachButton;
    this.recordVoiceButton = recordVoiceButton;
    this.sendButton = sendButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InputPanelBlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InputPanelBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with parent for layout params only; when attachToParent is true, parent must be
    // non-null because addView is called on it directly.
    View root = inflater.inflate(R.layout.input_panel_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InputPanelBlockBinding bind(@NonNull View rootView) {
    // id names the lookup in progress, so the code after the block can report exactly which view
    // was absent.
    int id;
    missingId: {
      id = R.id.emoji_toggle_button;
      ImageView emojiToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (emojiToggleButton == null) {
        break missingId;
      }

      id = R.id.text_input;
      EditText textInput = ViewBindings.findChildViewById(rootView, id);
      if (textInput == null) {
        break missingId;
      }

      id = R.id.select_attach_button;
      ImageView selectAttachButton = ViewBindings.findChildViewById(rootView, id);
      if (selectAttachButton == null) {
        break missingId;
      }

      id = R.id.record_voice_button;
      ImageView recordVoiceButton = ViewBindings.findChildViewById(rootView, id);
      if (recordVoiceButton == null) {
        break missingId;
      }

      id = R.id.send_button;
      ImageView sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      // All five children were found; the cast throws ClassCastException if rootView is not a
      // LinearLayout.
      return new InputPanelBlockBinding((LinearLayout) rootView, emojiToggleButton, textInput, selectAttachButton, recordVoiceButton, sendButton);
    }
    // If only send_button is missing, the four earlier lookups pass and the message names
    // send_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
