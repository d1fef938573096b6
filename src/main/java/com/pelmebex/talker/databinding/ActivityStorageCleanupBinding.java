/*
 * Binds the storage cleanup screen layout to typed fields. inflate builds the tree from
 * R.layout.activity_storage_cleanup and passes its root to bind. bind resolves twenty-nine child
 * views by id in a fixed order, casts the root to RelativeLayout and hands everything to the
 * private constructor. Because bind throws at the first id that resolves to nothing, an instance
 * exists only with every field set to a view, and being final the fields never change after
 * construction. Callers attach getRoot() to a window or container and work through the public
 * fields.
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
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import io.supercharge.shimmerlayout.ShimmerLayout;

import ellevio.ui.dsl.ReferenceValueOption;
import ellevio.ui.dsl.SeparatorOption;
import ellevio.ui.elements.BoundNestedScrollView;

public final class ActivityStorageCleanupBinding implements ViewBinding {
  /**
   * Reachable only through getRoot. It comes from casting the view given to bind, so the layout
   * root must be a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * SeparatorOption, ReferenceValueOption and BoundNestedScrollView are ellevio.ui types. The
   * layout must place views of these classes, or their subclasses, under the matching ids for
   * bind's assignments to succeed.
   */
  @NonNull
  public final SeparatorOption bottomSeparator;

  @NonNull
  public final FrameLayout busyCover;

  @NonNull
  public final LinearLayout clearButton;

  @NonNull
  public final TextView clearSum;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final ReferenceValueOption documentsOption;

  /**
   * documentsUsed, imagesUsed, miscUsed, videoUsed, videocallsUsed, measuringStub and separator
   * are typed as plain View. bind therefore accepts any view class under those ids and fails for
   * them only when the id is absent, while callers must cast to reach subtype methods.
   */
  @NonNull
  public final View documentsUsed;

  @NonNull
  public final ReferenceValueOption imagesOption;

  @NonNull
  public final View imagesUsed;

  /**
   * bind looks the five limit views up in the order limit1gb, limit3gb, limit500mb, limit5gb,
   * limitNone, so if several are missing the error names the earliest of them in that list.
   */
  @NonNull
  public final TextView limit1gb;

  @NonNull
  public final TextView limit3gb;

  @NonNull
  public final TextView limit500mb;

  @NonNull
  public final TextView limit5gb;

  @NonNull
  public final TextView limitNone;

  /**
   * Typed as AppCompatSeekBar, so the view under maxSlider must be that class or a subclass; a
   * plain SeekBar there fails the cast in bind.
   */
  @NonNull
  public final AppCompatSeekBar maxSlider;

  /**
   * ShimmerLayout comes from the io.supercharge shimmerlayout library. bind only stores the
   * reference and calls nothing on it.
   */
  @NonNull
  public final ShimmerLayout measureShimmer;

  @NonNull
  public final View measuringStub;

  @NonNull
  public final ReferenceValueOption miscOption;

  @NonNull
  public final View miscUsed;

  @NonNull
  public final LinearLayout optionsRoot;

  @NonNull
  public final LinearLayout rangesRoot;

  /**
   * Resolved from R.id.scroll_view, and the field name differs from the id, so search the layout
   * for scroll_view when renaming either.
   */
  @NonNull
  public final BoundNestedScrollView scrollView;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView storageUsed;

  /**
   * This Toolbar is androidx.appcompat's, not the ellevio.ui.elements.Toolbar used by the
   * settings binding.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ReferenceValueOption videoOption;

  @NonNull
  public final View videoUsed;

  @NonNull
  public final ReferenceValueOption videocallsOption;

  @NonNull
  public final View videocallsUsed;

  /**
   * Only bind calls this. Many parameters share a type (five ReferenceValueOptions, seven plain
   * Views, seven TextViews, four LinearLayouts), so an argument swapped in the call would compile
   * and silently bind a view to the wrong field.
   */
  private ActivityStorageCleanupBinding(@NonNull RelativeLayout rootView,
      @NonNull SeparatorOption bottomSeparator, @NonNull FrameLayout busyCover,
      @NonNull LinearLayout clearButton, @NonNull TextView clearSum, @NonNull LinearLayout content,
      @NonNull ReferenceValueOption documentsOption, @NonNull View documentsUsed,
      @NonNull ReferenceValueOption imagesOption, @NonNull View imagesUsed,
      @NonNull TextView limit1gb, @NonNull TextView limit3gb, @NonNull TextView limit500mb,
      @NonNull TextView limit5gb, @NonNull TextView limitNone, @NonNull AppCompatSeekBar maxSlider,
      @NonNull ShimmerLayout measureShimmer, @NonNull View measuringStub,
      @NonNull ReferenceValueOption miscOption, @NonNull View miscUsed,
      @NonNull LinearLayout optionsRoot, @NonNull LinearLayout rangesRoot,
      @NonNull BoundNestedScrollView scrollView, @NonNull View separator,
      @NonNull TextView storageUsed, @NonNull Toolbar toolbar,
      @NonNull ReferenceValueOption videoOption, @NonNull View videoUsed,
      @NonNull ReferenceValueOption videocallsOption, @NonNull View videocallsUsed) {
    this.rootView = rootView;
    this.bottomSeparator = bottomSeparator;
    this.busyCover = busyCover;
    this.clearButton = clearButton;
    this.clearSum = clearSum;
    this.content = content;
    this.documentsOption = documentsOption;
    this.documentsUsed = documentsUsed;
    this.imagesOption = imagesOption;
    this.imagesUsed = imagesUsed;
    this.limit1gb = limit1gb;
    this.limit3gb = limit3gb;
    this.limit500mb = limit500mb;
    this.limit5gb = limit5gb;
    this.limitNone = limitNone;
    this.maxSlider = maxSlider;
    this.measureShimmer = measureShimmer;
    this.measuringStub = measuringStub;
    this.miscOption = miscOption;
    this.miscUsed = miscUsed;
    this.optionsRoot = optionsRoot;
    this.rangesRoot = rangesRoot;
    this.scrollView = scrollView;
    this.separator = separator;
    this.storageUsed = storageUsed;
    this.toolbar = toolbar;
    this.videoOption = videoOption;
    this.videoUsed = videoUsed;
    this.videocallsOption = videocallsOption;
    this.videocallsUsed = videocallsUsed;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStorageCleanupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent layout params and stays detached until
    // the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStorageCleanupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater, which would return the parent instead of
    // the layout root when attaching. Passing parent still lets its layout params apply to the
    // root.
    View root = inflater.inflate(R.layout.activity_storage_cleanup, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent; otherwise this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStorageCleanupBinding bind(@NonNull View rootView) {
    int id;
    // Every step assigns id before its lookup, so breaking out of this labelled block on a null
    // result leaves id naming the first view that is missing.
    missingId: {
      id = R.id.bottomSeparator;
      SeparatorOption bottomSeparator = ViewBindings.findChildViewById(rootView, id);
      if (bottomSeparator == null) {
        break missingId;
      }

      id = R.id.busyCover;
      FrameLayout busyCover = ViewBindings.findChildViewById(rootView, id);
      if (busyCover == null) {
        break missingId;
      }

      id = R.id.clearButton;
      LinearLayout clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.clearSum;
      TextView clearSum = ViewBindings.findChildViewById(rootView, id);
      if (clearSum == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.documentsOption;
      ReferenceValueOption documentsOption = ViewBindings.findChildViewById(rootView, id);
      if (documentsOption == null) {
        break missingId;
      }

      id = R.id.documentsUsed;
      View documentsUsed = ViewBindings.findChildViewById(rootView, id);
      if (documentsUsed == null) {
        break missingId;
      }

      id = R.id.imagesOption;
      ReferenceValueOption imagesOption = ViewBindings.findChildViewById(rootView, id);
      if (imagesOption == null) {
        break missingId;
      }

      id = R.id.imagesUsed;
      View imagesUsed = ViewBindings.findChildViewById(rootView, id);
      if (imagesUsed == null) {
        break missingId;
      }

      id = R.id.limit1gb;
      TextView limit1gb = ViewBindings.findChildViewById(rootView, id);
      if (limit1gb == null) {
        break missingId;
      }

      id = R.id.limit3gb;
      TextView limit3gb = ViewBindings.findChildViewById(rootView, id);
      if (limit3gb == null) {
        break missingId;
      }

      id = R.id.limit500mb;
      TextView limit500mb = ViewBindings.findChildViewById(rootView, id);
      if (limit500mb == null) {
        break missingId;
      }

      id = R.id.limit5gb;
      TextView limit5gb = ViewBindings.findChildViewById(rootView, id);
      if (limit5gb == null) {
        break missingId;
      }

      id = R.id.limitNone;
      TextView limitNone = ViewBindings.findChildViewById(rootView, id);
      if (limitNone == null) {
        break missingId;
      }

      id = R.id.maxSlider;
      AppCompatSeekBar maxSlider = ViewBindings.findChildViewById(rootView, id);
      if (maxSlider == null) {
        break missingId;
      }

      id = R.id.measureShimmer;
      ShimmerLayout measureShimmer = ViewBindings.findChildViewById(rootView, id);
      if (measureShimmer == null) {
        break missingId;
      }

      id = R.id.measuringStub;
      View measuringStub = ViewBindings.findChildViewById(rootView, id);
      if (measuringStub == null) {
        break missingId;
      }

      id = R.id.miscOption;
      ReferenceValueOption miscOption = ViewBindings.findChildViewById(rootView, id);
      if (miscOption == null) {
        break missingId;
      }

      id = R.id.miscUsed;
      View miscUsed = ViewBindings.findChildViewById(rootView, id);
      if (miscUsed == null) {
        break missingId;
      }

      id = R.id.optionsRoot;
      LinearLayout optionsRoot = ViewBindings.findChildViewById(rootView, id);
      if (optionsRoot == null) {
        break missingId;
      }

      id = R.id.rangesRoot;
      LinearLayout rangesRoot = ViewBindings.findChildViewById(rootView, id);
      if (rangesRoot == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      BoundNestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.storageUsed;
      TextView storageUsed = ViewBindings.findChildViewById(rootView, id);
      if (storageUsed == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.videoOption;
      ReferenceValueOption videoOption = ViewBindings.findChildViewById(rootView, id);
      if (videoOption == null) {
        break missingId;
      }

      id = R.id.videoUsed;
      View videoUsed = ViewBindings.findChildViewById(rootView, id);
      if (videoUsed == null) {
        break missingId;
      }

      id = R.id.videocallsOption;
      ReferenceValueOption videocallsOption = ViewBindings.findChildViewById(rootView, id);
      if (videocallsOption == null) {
        break missingId;
      }

      id = R.id.videocallsUsed;
      View videocallsUsed = ViewBindings.findChildViewById(rootView, id);
      if (videocallsUsed == null) {
        break missingId;
      }

      // Reached only when all twenty-nine lookups returned views. The root cast comes after them,
      // so a missing view is reported before a root of the wrong type fails with
      // ClassCastException.
      return new ActivityStorageCleanupBinding((RelativeLayout) rootView, bottomSeparator,
          busyCover, clearButton, clearSum, content, documentsOption, documentsUsed, imagesOption,
          imagesUsed, limit1gb, limit3gb, limit500mb, limit5gb, limitNone, maxSlider, measureShimmer,
          measuringStub, miscOption, miscUsed, optionsRoot, rangesRoot, scrollView, separator,
          storageUsed, toolbar, videoOption, videoUsed, videocallsOption, videocallsUsed);
    }
    // Example: if every view up to measureShimmer exists but measuringStub does not, id equals
    // R.id.measuringStub and the message ends with its resource name in the form
    // <package>:id/measuringStub.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
