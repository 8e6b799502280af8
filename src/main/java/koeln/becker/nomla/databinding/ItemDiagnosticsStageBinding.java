/*
 * Holds typed references to the views of the item_diagnostics_stage layout: a LinearLayout root
 * with a ProgressBar, two TextViews, two LinearLayouts and one view typed only as View. inflate
 * creates the layout and hands the root to bind. bind resolves the six ids in alphabetical order
 * and either builds the instance through the private constructor or throws, naming the first
 * missing id.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

public final class ItemDiagnosticsStageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar stageBar;

  @NonNull
  public final TextView stageChange;

  @NonNull
  public final LinearLayout stageHeader;

  /**
   * Typed as plain View, so whatever view class the layout uses under stage_led is accepted
   * without a cast.
   */
  @NonNull
  public final View stageLed;

  @NonNull
  public final LinearLayout stageMetrics;

  @NonNull
  public final TextView stageName;

  private ItemDiagnosticsStageBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar stageBar, @NonNull TextView stageChange,
      @NonNull LinearLayout stageHeader, @NonNull View stageLed,
      @NonNull LinearLayout stageMetrics, @NonNull TextView stageName) {
    this.rootView = rootView;
    this.stageBar = stageBar;
    this.stageChange = stageChange;
    this.stageHeader = stageHeader;
    this.stageLed = stageLed;
    this.stageMetrics = stageMetrics;
    this.stageName = stageName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDiagnosticsStageBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller gets a detached view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDiagnosticsStageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the layout root for bind; the add is done below.
    View root = inflater.inflate(R.layout.item_diagnostics_stage, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDiagnosticsStageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each missing view breaks out with id set to that view's id. For example, if stage_bar and
    // stage_change are found but stage_header is not, the message names stage_header.
    missingId: {
      id = R.id.stage_bar;
      ProgressBar stageBar = ViewBindings.findChildViewById(rootView, id);
      if (stageBar == null) {
        break missingId;
      }

      id = R.id.stage_change;
      TextView stageChange = ViewBindings.findChildViewById(rootView, id);
      if (stageChange == null) {
        break missingId;
      }

      id = R.id.stage_header;
      LinearLayout stageHeader = ViewBindings.findChildViewById(rootView, id);
      if (stageHeader == null) {
        break missingId;
      }

      id = R.id.stage_led;
      View stageLed = ViewBindings.findChildViewById(rootView, id);
      if (stageLed == null) {
        break missingId;
      }

      id = R.id.stage_metrics;
      LinearLayout stageMetrics = ViewBindings.findChildViewById(rootView, id);
      if (stageMetrics == null) {
        break missingId;
      }

      id = R.id.stage_name;
      TextView stageName = ViewBindings.findChildViewById(rootView, id);
      if (stageName == null) {
        break missingId;
      }

      // Casts the root to LinearLayout; any other root type throws ClassCastException.
      return new ItemDiagnosticsStageBinding((LinearLayout) rootView, stageBar, stageChange,
          stageHeader, stageLed, stageMetrics, stageName);
    }
    // Reached only after a break, so a successful bind never looks up a resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
