/*
 * Holds typed references to the views of the fragment_diagnostics_live layout, including two
 * RecyclerViews, a console scroll area and two app-specific views. Both inflate overloads build
 * the layout and delegate to bind. bind resolves all ten required children in declaration order
 * and stops at the first one not found, throwing a NullPointerException that names it. The
 * instance keeps the root LinearLayout for getRoot, and every field is final, so a binding always
 * refers to the single view tree it was built from.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import koeln.becker.nomla.R;
import koeln.becker.nomla.diagnostics.GateHistoryView;
import koeln.becker.nomla.diagnostics.StageStripsView;

public final class FragmentDiagnosticsLiveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NestedScrollView liveConsole;

  @NonNull
  public final RecyclerView liveConsoleBlocks;

  @NonNull
  public final TextView liveEmpty;

  @NonNull
  public final GateHistoryView liveGateHistory;

  @NonNull
  public final TextView liveGateLabel;

  @NonNull
  public final RecyclerView liveList;

  @NonNull
  public final StageStripsView liveStrips;

  /**
   * The toggle group and its two buttons, liveViewConsole and liveViewList, are bound as separate
   * fields; the buttons are looked up from rootView directly, not through the group.
   */
  @NonNull
  public final MaterialButton liveViewConsole;

  @NonNull
  public final MaterialButton liveViewList;

  @NonNull
  public final MaterialButtonToggleGroup liveViewToggle;

  private FragmentDiagnosticsLiveBinding(@NonNull LinearLayout rootView,
      @NonNull NestedScrollView liveConsole, @NonNull RecyclerView liveConsoleBlocks,
      @NonNull TextView liveEmpty, @NonNull GateHistoryView liveGateHistory,
      @NonNull TextView liveGateLabel, @NonNull RecyclerView liveList,
      @NonNull StageStripsView liveStrips, @NonNull MaterialButton liveViewConsole,
      @NonNull MaterialButton liveViewList,
      @NonNull MaterialButtonToggleGroup liveViewToggle) {
    this.rootView = rootView;
    this.liveConsole = liveConsole;
    this.liveConsoleBlocks = liveConsoleBlocks;
    this.liveEmpty = liveEmpty;
    this.liveGateHistory = liveGateHistory;
    this.liveGateLabel = liveGateLabel;
    this.liveList = liveList;
    this.liveStrips = liveStrips;
    this.liveViewConsole = liveViewConsole;
    this.liveViewList = liveViewList;
    this.liveViewToggle = liveViewToggle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiagnosticsLiveBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiagnosticsLiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is given parent only for layout params. Attaching is done by addView below,
    // which needs parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_diagnostics_live, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiagnosticsLiveBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Each lookup sets id first, so when a later check breaks out, id names the view that is
      // missing. For example, if live_console and live_console_blocks resolve but live_empty does
      // not, the exception message carries the resource name of live_empty.
      id = R.id.live_console;
      NestedScrollView liveConsole = ViewBindings.findChildViewById(rootView, id);
      if (liveConsole == null) {
        break missingId;
      }

      id = R.id.live_console_blocks;
      RecyclerView liveConsoleBlocks = ViewBindings.findChildViewById(rootView, id);
      if (liveConsoleBlocks == null) {
        break missingId;
      }

      id = R.id.live_empty;
      TextView liveEmpty = ViewBindings.findChildViewById(rootView, id);
      if (liveEmpty == null) {
        break missingId;
      }

      id = R.id.live_gate_history;
      // The declared type must match the view class in the layout. The generic lookup's result is
      // cast on assignment, so a mismatch throws ClassCastException rather than breaking out.
      GateHistoryView liveGateHistory = ViewBindings.findChildViewById(rootView, id);
      if (liveGateHistory == null) {
        break missingId;
      }

      id = R.id.live_gate_label;
      TextView liveGateLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveGateLabel == null) {
        break missingId;
      }

      id = R.id.live_list;
      RecyclerView liveList = ViewBindings.findChildViewById(rootView, id);
      if (liveList == null) {
        break missingId;
      }

      id = R.id.live_strips;
      StageStripsView liveStrips = ViewBindings.findChildViewById(rootView, id);
      if (liveStrips == null) {
        break missingId;
      }

      id = R.id.live_view_console;
      MaterialButton liveViewConsole = ViewBindings.findChildViewById(rootView, id);
      if (liveViewConsole == null) {
        break missingId;
      }

      id = R.id.live_view_list;
      MaterialButton liveViewList = ViewBindings.findChildViewById(rootView, id);
      if (liveViewList == null) {
        break missingId;
      }

      id = R.id.live_view_toggle;
      MaterialButtonToggleGroup liveViewToggle = ViewBindings.findChildViewById(rootView, id);
      if (liveViewToggle == null) {
        break missingId;
      }

      return new FragmentDiagnosticsLiveBinding((LinearLayout) rootView, liveConsole,
          liveConsoleBlocks, liveEmpty, liveGateHistory, liveGateLabel, liveList, liveStrips,
          liveViewConsole, liveViewList, liveViewToggle);
    }
    // Reached only through a break; getResourceName turns the numeric id into a readable name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
