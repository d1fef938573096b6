/*
 * Declares the abstract data-binding holder for the chat_message_image_block layout. It holds a
 * stub proxy for the media timestamp block, a CircularProgressButton, an ImageView preview and one
 * bindable int. Every static inflate and bind overload goes through ViewDataBinding with this
 * layout id, and the forms without a component argument use DataBindingUtil's default component.
 * Storing and applying the int is left to the subclass through setMediaTimestampLayout.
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

import ellevio.ui.elements.CircularProgressButton;

public abstract class ChatMessageImageBlockBinding extends ViewDataBinding {
  @NonNull
  public final ViewStubProxy chatMessageMediaTimestampBlock;

  @NonNull
  public final CircularProgressButton fileAction;

  @NonNull
  public final ImageView preview;

  /**
   * A layout resource id that the subclass applies to the timestamp stub; getMediaTimestampLayout
   * reads it, and it stays 0 until set.
   */
  @Bindable
  protected int mMediaTimestampLayout;

  protected ChatMessageImageBlockBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewStubProxy chatMessageMediaTimestampBlock, CircularProgressButton fileAction,
      ImageView preview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.chatMessageMediaTimestampBlock = chatMessageMediaTimestampBlock;
    this.fileAction = fileAction;
    this.preview = preview;
  }

  public abstract void setMediaTimestampLayout(int MediaTimestampLayout);

  public int getMediaTimestampLayout() {
    return mMediaTimestampLayout;
  }

  @NonNull
  public static ChatMessageImageBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ChatMessageImageBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and returns its binding, passing attachToRoot through
    // unchanged instead of attaching by hand afterwards.
    return ViewDataBinding.<ChatMessageImageBlockBinding>inflateInternal(inflater, R.layout.chat_message_image_block, root, attachToRoot, component);
  }

  @NonNull
  public static ChatMessageImageBlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ChatMessageImageBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ChatMessageImageBlockBinding>inflateInternal(inflater, R.layout.chat_message_image_block, null, false, component);
  }

  @NonNull
  public static ChatMessageImageBlockBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ChatMessageImageBlockBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Binds a view that is already inflated; the cast assumes that view came from
    // chat_message_image_block.
    return (ChatMessageImageBlockBinding)bind(component, view, R.layout.chat_message_image_block);
  }
}
