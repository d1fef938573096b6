/*
 * Declares the data-binding holder for one chat message row. It keeps references to the avatar,
 * bubble, swipe and drag containers, the reactions view, two image views and a set of
 * ViewStubProxy slots, one for each optional message section. Three bindable values (outgoing and
 * two layout resource ints for timestamps) sit in protected fields whose setters are abstract, so
 * a concrete subclass supplies the code that applies them. Every inflate and bind overload ends in
 * the ViewDataBinding helpers with the chat_message_template layout, using the default component
 * unless one is passed.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;
import ellevio.ui.elements.BubbleTextLayout;
import ellevio.ui.elements.NoScrollTextView;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public abstract class ChatMessageTemplateBinding extends ViewDataBinding {
  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final BubbleTextLayout bubble;

  /**
   * Each section is held as a ViewStubProxy, so it can stay uninflated until a message needs it,
   * and the proxy gives access to the inflated view afterwards.
   */
  @NonNull
  public final ViewStubProxy chatMessageCallRecordBlock;

  @NonNull
  public final ViewStubProxy chatMessageContactBlock;

  @NonNull
  public final ViewStubProxy chatMessageFaxBlock;

  @NonNull
  public final ViewStubProxy chatMessageFileBlock;

  @NonNull
  public final ViewStubProxy chatMessageForwardedBlock;

  @NonNull
  public final ViewStubProxy chatMessageGeoBlock;

  @NonNull
  public final ViewStubProxy chatMessageImageBlock;

  @NonNull
  public final ViewStubProxy chatMessageNameBlock;

  @NonNull
  public final ViewStubProxy chatMessagePollBlock;

  @NonNull
  public final ViewStubProxy chatMessageQuoteBlock;

  @NonNull
  public final NoScrollTextView chatMessageReactions;

  @NonNull
  public final ViewStubProxy chatMessageSmsBlock;

  @NonNull
  public final ViewStubProxy chatMessageTextBlock;

  @NonNull
  public final ViewStubProxy chatMessageTimestampBlock;

  @NonNull
  public final ViewStubProxy chatMessageVideoBlock;

  @NonNull
  public final ViewStubProxy chatMessageVideocallBlock;

  @NonNull
  public final ViewStubProxy chatMessageVoiceBlock;

  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final ImageView rightView;

  @NonNull
  public final ImageView sendingFailed;

  @NonNull
  public final SwipeLayout swipeLayout;

  /**
   * The getters below return these fields directly; only the abstract setters, implemented by a
   * subclass, write them.
   */
  @Bindable
  protected boolean mOutgoing;

  /**
   * Stored as an int resource ID chosen by the caller; it is zero until a set call writes it.
   */
  @Bindable
  protected int mMediaTimestampLayout;

  @Bindable
  protected int mTimestampLayout;

  protected ChatMessageTemplateBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialAvatarView avatar, BubbleTextLayout bubble,
      ViewStubProxy chatMessageCallRecordBlock, ViewStubProxy chatMessageContactBlock,
      ViewStubProxy chatMessageFaxBlock, ViewStubProxy chatMessageFileBlock,
      ViewStubProxy chatMessageForwardedBlock, ViewStubProxy chatMessageGeoBlock,
      ViewStubProxy chatMessageImageBlock, ViewStubProxy chatMessageNameBlock,
      ViewStubProxy chatMessagePollBlock, ViewStubProxy chatMessageQuoteBlock,
      NoScrollTextView chatMessageReactions, ViewStubProxy chatMessageSmsBlock,
      ViewStubProxy chatMessageTextBlock, ViewStubProxy chatMessageTimestampBlock,
      ViewStubProxy chatMessageVideoBlock, ViewStubProxy chatMessageVideocallBlock,
      ViewStubProxy chatMessageVoiceBlock, TintedLinearLayout dragItem, ImageView rightView,
      ImageView sendingFailed, SwipeLayout swipeLayout) {
    // _localFieldCount goes to ViewDataBinding, which sizes its tracking of observed local fields
    // from it.
    super(_bindingComponent, _root, _localFieldCount);
    this.avatar = avatar;
    this.bubble = bubble;
    this.chatMessageCallRecordBlock = chatMessageCallRecordBlock;
    this.chatMessageContactBlock = chatMessageContactBlock;
    this.chatMessageFaxBlock = chatMessageFaxBlock;
    this.chatMessageFileBlock = chatMessageFileBlock;
    this.chatMessageForwardedBlock = chatMessageForwardedBlock;
    this.chatMessageGeoBlock = chatMessageGeoBlock;
    this.chatMessageImageBlock = chatMessageImageBlock;
    this.chatMessageNameBlock = chatMessageNameBlock;
    this.chatMessagePollBlock = chatMessagePollBlock;
    this.chatMessageQuoteBlock = chatMessageQuoteBlock;
    this.chatMessageReactions = chatMessageReactions;
    this.chatMessageSmsBlock = chatMessageSmsBlock;
    this.chatMessageTextBlock = chatMessageTextBlock;
    this.chatMessageTimestampBlock = chatMessageTimestampBlock;
    this.chatMessageVideoBlock = chatMessageVideoBlock;
    this.chatMessageVideocallBlock = chatMessageVideocallBlock;
    this.chatMessageVoiceBlock = chatMessageVoiceBlock;
    this.dragItem = dragItem;
    this.rightView = rightView;
    this.sendingFailed = sendingFailed;
    this.swipeLayout = swipeLayout;
  }

  /**
   * Abstract, so the concrete binding decides how the new value reaches the views. getOutgoing
   * only reads mOutgoing and triggers nothing.
   */
  public abstract void setOutgoing(boolean outgoing);

  public boolean getOutgoing() {
    return mOutgoing;
  }

  public abstract void setMediaTimestampLayout(int mediaTimestampLayout);

  public int getMediaTimestampLayout() {
    return mMediaTimestampLayout;
  }

  public abstract void setTimestampLayout(int timestampLayout);

  public int getTimestampLayout() {
    return mTimestampLayout;
  }

  @NonNull
  public static ChatMessageTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Routes through the four-argument overload with DataBindingUtil's default component. The
    // attach behaviour is then that of inflateInternal: with attachToRoot true, the inflated root
    // is added to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChatMessageTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // This deprecated overload does the actual work; the non-deprecated ones only add the default
    // component.
    return ViewDataBinding.<ChatMessageTemplateBinding>inflateInternal(inflater, R.layout.chat_message_template, root, attachToRoot, component);
  }

  @NonNull
  public static ChatMessageTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChatMessageTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates detached and without a parent, so no parent layout params are applied.
    return ViewDataBinding.<ChatMessageTemplateBinding>inflateInternal(inflater, R.layout.chat_message_template, null, false, component);
  }

  public static ChatMessageTemplateBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ChatMessageTemplateBinding bind(@NonNull View view, @Nullable Object component) {
    // The generic bind checks the view against this layout ID. The cast is needed because it
    // returns the base ViewDataBinding type.
    return (ChatMessageTemplateBinding)bind(component, view, R.layout.chat_message_template);
  }
}
