/*
 * Binds the view_create_group_configure layout, a ScrollView root holding two EditText fields,
 * several TextViews, a MaterialAvatarView, LinearLayout and FrameLayout containers, and
 * SeparatorOption and ValueOption rows. Both inflate overloads end in bind, which resolves
 * seventeen children by id in a fixed order and throws on the first one that is missing. The root
 * is stored twice, as rootView and as viewEditGroupName, so the same ScrollView can be reached
 * through getRoot and through a public field.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;
import ellevio.ui.dsl.SeparatorOption;
import ellevio.ui.dsl.ValueOption;

public final class ViewCreateGroupConfigureBinding implements ViewBinding {
  /**
   * The layout root; the same object is also exposed publicly as viewEditGroupName.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final SeparatorOption accessSettingsSeparator;

  @NonNull
  public final ValueOption channelType;

  @NonNull
  public final LinearLayout contentFrame;

  @NonNull
  public final TextView creationSettingsHint;

  @NonNull
  public final TextView descriptionRemains;

  @NonNull
  public final MaterialAvatarView groupAvatar;

  @NonNull
  public final LinearLayout groupAvatarContainer;

  @NonNull
  public final EditText groupDescription;

  @NonNull
  public final TextView groupHint;

  @NonNull
  public final EditText groupTopic;

  @NonNull
  public final SeparatorOption historySettingsSeparator;

  @NonNull
  public final FrameLayout publicityContainer;

  @NonNull
  public final TextView publicityNewBadge;

  @NonNull
  public final SeparatorOption publicitySeparator;

  @NonNull
  public final ValueOption publicityType;

  @NonNull
  public final ValueOption showPreviousHistory;

  @NonNull
  public final TextView topicRemains;

  /**
   * Not a child view: bind sets it to rootView itself, so it is the very ScrollView that getRoot
   * returns.
   */
  @NonNull
  public final ScrollView viewEditGroupName;

  /**
   * Private; takes nineteen views in the order bind resolved them, and bind is its only caller.
   */
  private ViewCreateGroupConfigureBinding(@NonNull ScrollView rootView,
      @NonNull SeparatorOption accessSettingsSeparator, @NonNull ValueOption channelType,
      @NonNull LinearLayout contentFrame, @NonNull TextView creationSettingsHint,
      @NonNull TextView descriptionRemains, @NonNull MaterialAvatarView groupAvatar,
      @NonNull LinearLayout groupAvatarContainer, @NonNull EditText groupDescription,
      @NonNull TextView groupHint, @NonNull EditText groupTopic,
      @NonNull SeparatorOption historySettingsSeparator,
      @NonNull FrameLayout publicityContainer, @NonNull TextView publicityNewBadge,
      @NonNull SeparatorOption publicitySeparator, @NonNull ValueOption publicityType,
      @NonNull ValueOption showPreviousHistory, @NonNull TextView topicRemains,
      @NonNull ScrollView viewEditGroupName) {
    this.rootView = rootView;
    this.accessSettingsSeparator = accessSettingsSeparator;
    this.channelType = channelType;
    this.contentFrame = contentFrame;
    this.creationSettingsHint = creationSettingsHint;
    this.descriptionRemains = descriptionRemains;
    this.groupAvatar = groupAvatar;
    this.groupAvatarContainer = groupAvatarContainer;
    this.groupDescription = groupDescription;
    this.groupHint = groupHint;
    this.groupTopic = groupTopic;
    this.historySettingsSeparator = historySettingsSeparator;
    this.publicityContainer = publicityContainer;
    this.publicityNewBadge = publicityNewBadge;
    this.publicitySeparator = publicitySeparator;
    this.publicityType = publicityType;
    this.showPreviousHistory = showPreviousHistory;
    this.topicRemains = topicRemains;
    this.viewEditGroupName = viewEditGroupName;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCreateGroupConfigureBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root stays unattached and gets no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCreateGroupConfigureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so that the call returns the ScrollView root, which bind
    // needs. When attaching is requested it happens below, and the parent still supplies layout
    // parameters for the root.
    View root = inflater.inflate(R.layout.view_create_group_configure, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true; otherwise a NullPointerException is
      // thrown here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCreateGroupConfigureBinding bind(@NonNull View rootView) {
    // Holds the id of the most recent lookup, which is the one that failed whenever control leaves
    // the block early.
    int id;
    missingId: {
      // Lookups run in this order and the first null breaks out, so if both channelType and
      // topic_remains are missing the message names channelType.
      id = R.id.accessSettingsSeparator;
      SeparatorOption accessSettingsSeparator = ViewBindings.findChildViewById(rootView, id);
      if (accessSettingsSeparator == null) {
        break missingId;
      }

      id = R.id.channelType;
      ValueOption channelType = ViewBindings.findChildViewById(rootView, id);
      if (channelType == null) {
        break missingId;
      }

      id = R.id.content_frame;
      LinearLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.creationSettingsHint;
      TextView creationSettingsHint = ViewBindings.findChildViewById(rootView, id);
      if (creationSettingsHint == null) {
        break missingId;
      }

      id = R.id.description_remains;
      TextView descriptionRemains = ViewBindings.findChildViewById(rootView, id);
      if (descriptionRemains == null) {
        break missingId;
      }

      // findChildViewById is generic, so a view of some other class under this id fails with
      // ClassCastException at this assignment instead of returning null.
      id = R.id.group_avatar;
      MaterialAvatarView groupAvatar = ViewBindings.findChildViewById(rootView, id);
      if (groupAvatar == null) {
        break missingId;
      }

      id = R.id.group_avatar_container;
      LinearLayout groupAvatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (groupAvatarContainer == null) {
        break missingId;
      }

      id = R.id.group_description;
      EditText groupDescription = ViewBindings.findChildViewById(rootView, id);
      if (groupDescription == null) {
        break missingId;
      }

      id = R.id.group_hint;
      TextView groupHint = ViewBindings.findChildViewById(rootView, id);
      if (groupHint == null) {
        break missingId;
      }

      id = R.id.group_topic;
      EditText groupTopic = ViewBindings.findChildViewById(rootView, id);
      if (groupTopic == null) {
        break missingId;
      }

      id = R.id.historySettingsSeparator;
      SeparatorOption historySettingsSeparator = ViewBindings.findChildViewById(rootView, id);
      if (historySettingsSeparator == null) {
        break missingId;
      }

      id = R.id.publicityContainer;
      FrameLayout publicityContainer = ViewBindings.findChildViewById(rootView, id);
      if (publicityContainer == null) {
        break missingId;
      }

      id = R.id.publicityNewBadge;
      TextView publicityNewBadge = ViewBindings.findChildViewById(rootView, id);
      if (publicityNewBadge == null) {
        break missingId;
      }

      id = R.id.publicitySeparator;
      SeparatorOption publicitySeparator = ViewBindings.findChildViewById(rootView, id);
      if (publicitySeparator == null) {
        break missingId;
      }

      id = R.id.publicityType;
      ValueOption publicityType = ViewBindings.findChildViewById(rootView, id);
      if (publicityType == null) {
        break missingId;
      }

      id = R.id.showPreviousHistory;
      ValueOption showPreviousHistory = ViewBindings.findChildViewById(rootView, id);
      if (showPreviousHistory == null) {
        break missingId;
      }

      id = R.id.topic_remains;
      TextView topicRemains = ViewBindings.findChildViewById(rootView, id);
      if (topicRemains == null) {
        break missingId;
      }

      // The root itself serves as this field, so there is no lookup and no null check; a root that
      // is not a ScrollView throws ClassCastException here.
      ScrollView viewEditGroupName = (ScrollView) rootView;

      // The root is cast a second time for the rootView slot, so both slots end up holding the
      // same object.
      return new ViewCreateGroupConfigureBinding((ScrollView) rootView, accessSettingsSeparator,
          channelType, contentFrame, creationSettingsHint, descriptionRemains, groupAvatar,
          groupAvatarContainer, groupDescription, groupHint, groupTopic, historySettingsSeparator,
          publicityContainer, publicityNewBadge, publicitySeparator, publicityType,
          showPreviousHistory, topicRemains, viewEditGroupName);
    }
    // getResourceName gives the full package:type/entry name of the id that failed, and the
    // exception text uses it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
