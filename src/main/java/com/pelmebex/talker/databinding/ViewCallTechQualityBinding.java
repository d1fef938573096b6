/*
 * Gives typed access to the views of the view_call_tech_quality layout: its LinearLayout root, two
 * text views and a LineChart. Callers either inflate the layout through one of the inflate
 * overloads, which both end in bind, or hand an already inflated root straight to bind. Every
 * field is set once in the private constructor and never changes, so a binding always points at
 * the same view objects for its whole life.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.LineChart;
import com.pelmebex.talker.R;

public final class ViewCallTechQualityBinding implements ViewBinding {
  /**
   * Root of the layout. bind casts the given root to LinearLayout, so a root of any other type
   * fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView avgValue;

  @NonNull
  public final LineChart chart;

  @NonNull
  public final TextView header;

  private ViewCallTechQualityBinding(@NonNull LinearLayout rootView, @NonNull TextView avgValue,
      @NonNull LineChart chart, @NonNull TextView header) {
    this.rootView = rootView;
    this.avgValue = avgValue;
    this.chart = chart;
    this.header = header;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCallTechQualityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout params declared on the XML root are not resolved against any
    // container, and the view comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCallTechQualityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's XML layout params are resolved against it; attaching
    // is always left false here and done by hand below, so the returned root is the inflated view
    // itself. Passing attachToParent true with a null parent throws NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.view_call_tech_quality, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCallTechQualityBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its id.
    int id;
    missingId: {
      id = R.id.avgValue;
      TextView avgValue = ViewBindings.findChildViewById(rootView, id);
      if (avgValue == null) {
        break missingId;
      }

      id = R.id.chart;
      LineChart chart = ViewBindings.findChildViewById(rootView, id);
      if (chart == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      // Reached only after all three lookups found a view.
      return new ViewCallTechQualityBinding((LinearLayout) rootView, avgValue, chart, header);
    }
    // id still holds the lookup that failed, so the message names the first missing child, for
    // example com.pelmebex.talker:id/chart when avgValue exists but chart does not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
