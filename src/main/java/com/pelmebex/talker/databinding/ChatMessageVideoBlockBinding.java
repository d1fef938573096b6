/*
 * Abstract data-binding base for the video block layout, holding its media-timestamp stub proxy,
 * action button, play icon, preview image and duration text. It also holds the bindable
 * mediaTimestampLayout value; subclasses implement the setter. Every inflate and bind overload
 * resolves to ViewDataBinding with the chat_message_video_block layout, defaulting the binding
 * component from DataBindingUtil. The template binding pushes its own mediaTimestampLayout into
 * this binding under variable id 1 once the video stub has inflated.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;

import com.pelmebex.talker.R;

import ellevio.ui.elements.CircularProgressButton;

public abstract class ChatMessageVideoBlockBinding extends ViewDataBinding {
    @NonNull
    public final ViewStubProxy chatMessageMediaTimestampBlock;

    @NonNull
    public final CircularProgressButton fileAction;

    @NonNull
    public final ImageView playBtn;

    @NonNull
    public final ImageView preview;

    @NonNull
    public final TextView videoDuration;

    /**
     * Defaults to 0 until a value is set; only subclasses and getMediaTimestampLayout read it
     * here.
     */
    @Bindable
    protected int mMediaTimestampLayout;

    /**
     * Callers pass views already located in the inflated tree; _localFieldCount goes straight to
     * ViewDataBinding.
     */
    protected ChatMessageVideoBlockBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ViewStubProxy chatMessageMediaTimestampBlock, CircularProgressButton fileAction,
            ImageView playBtn, ImageView preview, TextView videoDuration) {
        super(_bindingComponent, _root, _localFieldCount);
        this.chatMessageMediaTimestampBlock = chatMessageMediaTimestampBlock;
        this.fileAction = fileAction;
        this.playBtn = playBtn;
        this.preview = preview;
        this.videoDuration = videoDuration;
    }

    public abstract void setMediaTimestampLayout(int mediaTimestampLayout);

    public int getMediaTimestampLayout() {
        return mMediaTimestampLayout;
    }

    @NonNull
    public static ChatMessageVideoBlockBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the process-wide default component, so this and the deprecated overload only differ
        // by who picks the component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ChatMessageVideoBlockBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ChatMessageVideoBlockBinding>inflateInternal(inflater, R.layout.chat_message_video_block, root, attachToRoot, component);
    }

    @NonNull
    public static ChatMessageVideoBlockBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment, using the default component.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ChatMessageVideoBlockBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ChatMessageVideoBlockBinding>inflateInternal(inflater, R.layout.chat_message_video_block, null, false, component);
    }

    /**
     * view must be the root of this layout; the lookup is keyed by the chat_message_video_block
     * layout id.
     */
    public static ChatMessageVideoBlockBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ChatMessageVideoBlockBinding bind(@NonNull View view,
            @Nullable Object component) {
        return (ChatMessageVideoBlockBinding)bind(component, view, R.layout.chat_message_video_block);
    }
}
