/*
 * Holds typed references to the views of the file_preview_block layout, whose root is a
 * RelativeLayout, so callers reach each child without doing their own lookups. Either inflate
 * overload creates the view tree and hands it to bind. bind fetches every required child by id and
 * builds the instance through the private constructor, and it can also wrap a tree inflated
 * elsewhere. All eight child references are required, and the first one not found stops binding
 * with an exception naming its resource.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.pelmebex.talker.R;

import ellevio.ui.elements.CircularProgressButton;

public final class FilePreviewBlockBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout file;

  @NonNull
  public final TextView filename;

  @NonNull
  public final TextView filesize;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final CircularProgressButton loadingIndicator;

  @NonNull
  public final PhotoView preview;

  @NonNull
  public final FrameLayout previewFrame;

  @NonNull
  public final PlayerView previewVideo;

  private FilePreviewBlockBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout file,
      @NonNull TextView filename, @NonNull TextView filesize, @NonNull RecyclerView list,
      @NonNull CircularProgressButton loadingIndicator, @NonNull PhotoView preview,
      @NonNull FrameLayout previewFrame, @NonNull PlayerView previewVideo) {
    this.rootView = rootView;
    this.file = file;
    this.filename = filename;
    this.filesize = filesize;
    this.list = list;
    this.loadingIndicator = loadingIndicator;
    this.preview = preview;
    this.previewFrame = previewFrame;
    this.previewVideo = previewVideo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FilePreviewBlockBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no parent-derived layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FilePreviewBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the parent only supplies layout parameters during inflation; attaching is
    // done by the explicit addView below, so a true attachToParent with a null parent fails there.
    View root = inflater.inflate(R.layout.file_preview_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilePreviewBlockBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so when a break leaves the block the message below
    // names exactly the view that failed; a null filename lookup, for example, leaves id at
    // R.id.filename.
    int id;
    missingId: {
      id = R.id.file;
      LinearLayout file = ViewBindings.findChildViewById(rootView, id);
      if (file == null) {
        break missingId;
      }

      id = R.id.filename;
      TextView filename = ViewBindings.findChildViewById(rootView, id);
      if (filename == null) {
        break missingId;
      }

      id = R.id.filesize;
      TextView filesize = ViewBindings.findChildViewById(rootView, id);
      if (filesize == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      CircularProgressButton loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.preview;
      PhotoView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.preview_frame;
      FrameLayout previewFrame = ViewBindings.findChildViewById(rootView, id);
      if (previewFrame == null) {
        break missingId;
      }

      id = R.id.previewVideo;
      PlayerView previewVideo = ViewBindings.findChildViewById(rootView, id);
      if (previewVideo == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; the cast throws ClassCastException if the
      // given root is not a RelativeLayout.
      return new FilePreviewBlockBinding((RelativeLayout) rootView, file, filename, filesize, list,
          loadingIndicator, preview, previewFrame, previewVideo);
    }
    // getResourceName turns the failing id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
