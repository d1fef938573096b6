/*
 * Binds the activity_long_text_message layout, which pairs a scrollable text body with blocks for
 * an attached file, a voice note, an image and a video. The inflate overloads build the tree and
 * delegate to bind. bind checks thirteen child IDs in a fixed order, wraps the file and voice
 * blocks in their own binding classes, and returns an instance only when every view is present.
 * The image and video blocks are exposed as FrameLayouts alongside their preview, action and label
 * views, so both a whole block and each part are reachable.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.CircularProgressButton;

/**
 * Binding for activity_long_text_message.
 */
public final class ActivityLongTextMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final TextView content;

  /**
   * Nested bindings for the included file and voice blocks. Their inner views are reached through
   * these objects, not as fields of this class.
   */
  @NonNull
  public final ChatMessageFileBlockBinding fileBlock;

  @NonNull
  public final ChatMessageVoiceBlockBinding voiceBlock;

  /**
   * imageBlock and the image views after it are separate lookups from the root, so bind does not
   * verify that the preview and action sit inside this block. The same holds for the video group.
   */
  @NonNull
  public final FrameLayout imageBlock;

  @NonNull
  public final ImageView imagePreview;

  @NonNull
  public final CircularProgressButton imageAction;

  @NonNull
  public final FrameLayout videoBlock;

  @NonNull
  public final ImageView videoPreview;

  @NonNull
  public final CircularProgressButton videoAction;

  @NonNull
  public final ImageView playBtn;

  @NonNull
  public final TextView videoDuration;

  /**
   * Fourteen parameters, one per field, in the same order the fields are declared and bind passes
   * them.
   */
  private ActivityLongTextMessageBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull ScrollView scroll, @NonNull TextView content, @NonNull ChatMessageFileBlockBinding fileBlock, @NonNull ChatMessageVoiceBlockBinding voiceBlock, @NonNull FrameLayout imageBlock, @NonNull ImageView imagePreview, @NonNull CircularProgressButton imageAction, @NonNull FrameLayout videoBlock, @NonNull ImageView videoPreview, @NonNull CircularProgressButton videoAction, @NonNull ImageView playBtn, @NonNull TextView videoDuration) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.scroll = scroll;
    this.content = content;
    this.fileBlock = fileBlock;
    this.voiceBlock = voiceBlock;
    this.imageBlock = imageBlock;
    this.imagePreview = imagePreview;
    this.imageAction = imageAction;
    this.videoBlock = videoBlock;
    this.videoPreview = videoPreview;
    this.videoAction = videoAction;
    this.playBtn = playBtn;
    this.videoDuration = videoDuration;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLongTextMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLongTextMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_long_text_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLongTextMessageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.file_block;
      // Found as a plain View and handed to ChatMessageFileBlockBinding.bind. Any exception from
      // that call comes from the included layout, not from the break below.
      View fileBlock = ViewBindings.findChildViewById(rootView, id);
      if (fileBlock == null) {
        break missingId;
      }
      ChatMessageFileBlockBinding binding_fileBlock = ChatMessageFileBlockBinding.bind(fileBlock);

      id = R.id.voice_block;
      View voiceBlock = ViewBindings.findChildViewById(rootView, id);
      if (voiceBlock == null) {
        break missingId;
      }
      ChatMessageVoiceBlockBinding binding_voiceBlock = ChatMessageVoiceBlockBinding.bind(voiceBlock);

      id = R.id.image_block;
      FrameLayout imageBlock = ViewBindings.findChildViewById(rootView, id);
      if (imageBlock == null) {
        break missingId;
      }

      id = R.id.image_preview;
      ImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
      if (imagePreview == null) {
        break missingId;
      }

      id = R.id.image_action;
      // CircularProgressButton is used for both image_action and video_action. Each has its own
      // ID, so a message naming one shows which block lacks it.
      CircularProgressButton imageAction = ViewBindings.findChildViewById(rootView, id);
      if (imageAction == null) {
        break missingId;
      }

      id = R.id.video_block;
      FrameLayout videoBlock = ViewBindings.findChildViewById(rootView, id);
      if (videoBlock == null) {
        break missingId;
      }

      id = R.id.video_preview;
      ImageView videoPreview = ViewBindings.findChildViewById(rootView, id);
      if (videoPreview == null) {
        break missingId;
      }

      id = R.id.video_action;
      CircularProgressButton videoAction = ViewBindings.findChildViewById(rootView, id);
      if (videoAction == null) {
        break missingId;
      }

      id = R.id.play_btn;
      ImageView playBtn = ViewBindings.findChildViewById(rootView, id);
      if (playBtn == null) {
        break missingId;
      }

      id = R.id.video_duration;
      TextView videoDuration = ViewBindings.findChildViewById(rootView, id);
      if (videoDuration == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups succeeded. The root must also be a LinearLayout
      // for this cast.
      return new ActivityLongTextMessageBinding((LinearLayout) rootView, toolbar, scroll, content, binding_fileBlock, binding_voiceBlock, imageBlock, imagePreview, imageAction, videoBlock, videoPreview, videoAction, playBtn, videoDuration);
    }
    // id keeps the value of the step that failed. For example, if play_btn is absent after the
    // video preview and action were found, the message names the id/play_btn resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
