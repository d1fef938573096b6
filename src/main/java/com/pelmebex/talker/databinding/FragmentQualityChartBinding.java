/*
 * Builds or wraps the fragment_quality_chart layout and exposes its FrameLayout root together with
 * seven typed views: a close ImageView, two LineChart widgets and four TextViews. The static
 * inflate methods produce the view tree, and bind then resolves each child by ID in the order the
 * fields are declared. The private constructor is reached only when every lookup has succeeded. A
 * missing ID ends bind with a NullPointerException that names the resource, so callers never see a
 * binding with null fields.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.LineChart;
import com.pelmebex.talker.R;

public final class FragmentQualityChartBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView chartCloseButton;

  @NonNull
  public final LineChart jitterChart;

  @NonNull
  public final TextView jitterValue;

  @NonNull
  public final LineChart lossPingChart;

  @NonNull
  public final TextView lossPingHeader;

  @NonNull
  public final TextView lossPingValue;

  @NonNull
  public final TextView normalValueHint;

  /**
   * Called only from bind, which guarantees that none of the arguments is null.
   */
  private FragmentQualityChartBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView chartCloseButton, @NonNull LineChart jitterChart,
      @NonNull TextView jitterValue, @NonNull LineChart lossPingChart,
      @NonNull TextView lossPingHeader, @NonNull TextView lossPingValue,
      @NonNull TextView normalValueHint) {
    this.rootView = rootView;
    this.chartCloseButton = chartCloseButton;
    this.jitterChart = jitterChart;
    this.jitterValue = jitterValue;
    this.lossPingChart = lossPingChart;
    this.lossPingHeader = lossPingHeader;
    this.lossPingValue = lossPingValue;
    this.normalValueHint = normalValueHint;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQualityChartBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment. The caller owns placing
    // the returned root into a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQualityChartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to build layout parameters. attachToRoot is fixed at false so that
    // inflate returns the layout root itself, which bind needs as its starting point.
    View root = inflater.inflate(R.layout.fragment_quality_chart, parent, false);
    if (attachToParent) {
      // Manual attachment happens after inflation and before binding. A true flag with a null
      // parent fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQualityChartBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path, with id still
    // holding the ID that failed.
    missingId: {
      id = R.id.chartCloseButton;
      ImageView chartCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (chartCloseButton == null) {
        break missingId;
      }

      id = R.id.jitterChart;
      // jitterChart and lossPingChart are both LineChart widgets. Each is fetched under its own
      // ID, so swapping the IDs in the layout would silently swap the fields.
      LineChart jitterChart = ViewBindings.findChildViewById(rootView, id);
      if (jitterChart == null) {
        break missingId;
      }

      id = R.id.jitterValue;
      TextView jitterValue = ViewBindings.findChildViewById(rootView, id);
      if (jitterValue == null) {
        break missingId;
      }

      id = R.id.lossPingChart;
      LineChart lossPingChart = ViewBindings.findChildViewById(rootView, id);
      if (lossPingChart == null) {
        break missingId;
      }

      id = R.id.lossPingHeader;
      TextView lossPingHeader = ViewBindings.findChildViewById(rootView, id);
      if (lossPingHeader == null) {
        break missingId;
      }

      id = R.id.lossPingValue;
      TextView lossPingValue = ViewBindings.findChildViewById(rootView, id);
      if (lossPingValue == null) {
        break missingId;
      }

      id = R.id.normalValueHint;
      TextView normalValueHint = ViewBindings.findChildViewById(rootView, id);
      if (normalValueHint == null) {
        break missingId;
      }

      // The cast to FrameLayout throws ClassCastException if the layout's root element is of
      // another type.
      return new FragmentQualityChartBinding((FrameLayout) rootView, chartCloseButton, jitterChart,
          jitterValue, lossPingChart, lossPingHeader, lossPingValue, normalValueHint);
    }
    // Turns the numeric ID into its full resource name for the message. For example, a missing
    // normalValueHint, after the six earlier views were found, yields a name ending in
    // "id/normalValueHint".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
