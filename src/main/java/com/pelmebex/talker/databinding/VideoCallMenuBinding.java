/*
 * Gives typed access to the video_call_menu layout: a ScrollView root and fourteen required
 * children. Eleven are ReferenceOption, two are ReferenceCheckedValueOption, and one is the
 * LinearLayout debugTools. The inflate overloads create the tree and hand its root to bind, which
 * looks up each child in a fixed order and builds the binding only when all fourteen are found.
 * Otherwise it throws NullPointerException naming the first missing id. All fields are final and
 * set once by the private constructor.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.dsl.ReferenceCheckedValueOption;
import ellevio.ui.dsl.ReferenceOption;

public final class VideoCallMenuBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ReferenceOption changeCamera;

  @NonNull
  public final ReferenceOption changeFullscreen;

  @NonNull
  public final ReferenceOption changeSpeaker;

  @NonNull
  public final ReferenceOption debugMinus;

  @NonNull
  public final ReferenceOption debugPlus;

  /**
   * Looked up from the root like every other field, so bind does not check that debugMinus and
   * debugPlus sit inside this layout.
   */
  @NonNull
  public final LinearLayout debugTools;

  @NonNull
  public final ReferenceOption muteSpeaker;

  @NonNull
  public final ReferenceOption record;

  @NonNull
  public final ReferenceOption screenShare;

  @NonNull
  public final ReferenceOption settings;

  @NonNull
  public final ReferenceOption showChat;

  @NonNull
  public final ReferenceOption showParticipants;

  @NonNull
  public final ReferenceCheckedValueOption viewGrid;

  @NonNull
  public final ReferenceCheckedValueOption viewSpeaker;

  /**
   * Private, so only bind creates instances, and each argument has already been checked for null
   * by then.
   */
  private VideoCallMenuBinding(@NonNull ScrollView rootView, @NonNull ReferenceOption changeCamera,
      @NonNull ReferenceOption changeFullscreen, @NonNull ReferenceOption changeSpeaker,
      @NonNull ReferenceOption debugMinus, @NonNull ReferenceOption debugPlus,
      @NonNull LinearLayout debugTools, @NonNull ReferenceOption muteSpeaker,
      @NonNull ReferenceOption record, @NonNull ReferenceOption screenShare,
      @NonNull ReferenceOption settings, @NonNull ReferenceOption showChat,
      @NonNull ReferenceOption showParticipants,
      @NonNull ReferenceCheckedValueOption viewGrid,
      @NonNull ReferenceCheckedValueOption viewSpeaker) {
    this.rootView = rootView;
    this.changeCamera = changeCamera;
    this.changeFullscreen = changeFullscreen;
    this.changeSpeaker = changeSpeaker;
    this.debugMinus = debugMinus;
    this.debugPlus = debugPlus;
    this.debugTools = debugTools;
    this.muteSpeaker = muteSpeaker;
    this.record = record;
    this.screenShare = screenShare;
    this.settings = settings;
    this.showChat = showChat;
    this.showParticipants = showParticipants;
    this.viewGrid = viewGrid;
    this.viewSpeaker = viewSpeaker;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoCallMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoCallMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params here and the root is attached below. attachToParent true
    // needs a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.video_call_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoCallMenuBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before looking up, so after a break id holds the first view not found. If
    // record and settings are both absent, the message names record, and settings is never
    // searched.
    missingId: {
      id = R.id.change_camera;
      ReferenceOption changeCamera = ViewBindings.findChildViewById(rootView, id);
      if (changeCamera == null) {
        break missingId;
      }

      id = R.id.change_fullscreen;
      ReferenceOption changeFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (changeFullscreen == null) {
        break missingId;
      }

      id = R.id.change_speaker;
      ReferenceOption changeSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (changeSpeaker == null) {
        break missingId;
      }

      id = R.id.debugMinus;
      ReferenceOption debugMinus = ViewBindings.findChildViewById(rootView, id);
      if (debugMinus == null) {
        break missingId;
      }

      id = R.id.debugPlus;
      ReferenceOption debugPlus = ViewBindings.findChildViewById(rootView, id);
      if (debugPlus == null) {
        break missingId;
      }

      id = R.id.debugTools;
      LinearLayout debugTools = ViewBindings.findChildViewById(rootView, id);
      if (debugTools == null) {
        break missingId;
      }

      id = R.id.muteSpeaker;
      ReferenceOption muteSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (muteSpeaker == null) {
        break missingId;
      }

      id = R.id.record;
      ReferenceOption record = ViewBindings.findChildViewById(rootView, id);
      if (record == null) {
        break missingId;
      }

      id = R.id.screen_share;
      ReferenceOption screenShare = ViewBindings.findChildViewById(rootView, id);
      if (screenShare == null) {
        break missingId;
      }

      id = R.id.settings;
      ReferenceOption settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      id = R.id.show_chat;
      ReferenceOption showChat = ViewBindings.findChildViewById(rootView, id);
      if (showChat == null) {
        break missingId;
      }

      id = R.id.show_participants;
      ReferenceOption showParticipants = ViewBindings.findChildViewById(rootView, id);
      if (showParticipants == null) {
        break missingId;
      }

      id = R.id.view_grid;
      // findChildViewById is generic, so the cast happens at this assignment. A view with this id
      // but another class throws ClassCastException, not the missing-view error.
      ReferenceCheckedValueOption viewGrid = ViewBindings.findChildViewById(rootView, id);
      if (viewGrid == null) {
        break missingId;
      }

      id = R.id.view_speaker;
      ReferenceCheckedValueOption viewSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (viewSpeaker == null) {
        break missingId;
      }

      // rootView is cast only here, after every lookup, so a root that is not a ScrollView fails
      // with ClassCastException even when all children exist.
      return new VideoCallMenuBinding((ScrollView) rootView, changeCamera, changeFullscreen,
          changeSpeaker, debugMinus, debugPlus, debugTools, muteSpeaker, record, screenShare,
          settings, showChat, showParticipants, viewGrid, viewSpeaker);
    }
    // Turns the numeric id into its resource name for the message, e.g.
    // "com.pelmebex.talker:id/record".
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces at bind time, before any field can be read, rather than later as a null
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
