/*
 * Holds typed references to the views of the fragment_server_list layout: a FrameLayout root, a
 * RecyclerView, a LinearLayout, three MaterialButtons, a TextView and an
 * ExtendedFloatingActionButton. The inflate overloads create that layout and hand its root to
 * bind. bind resolves the seven views by id one after another and builds the instance through the
 * private constructor only when all were found; otherwise it throws with the name of the first
 * missing id. Nothing here changes which views are visible; that is left to the caller.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import koeln.becker.nomla.R;

public final class FragmentServerListBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as FrameLayout; it is the view bind was given, cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton serverListAdd;

  @NonNull
  public final MaterialButton serverListEmptyAdd;

  @NonNull
  public final MaterialButton serverListEmptyBrowse;

  @NonNull
  public final MaterialButton serverListEmptyQuickStart;

  @NonNull
  public final TextView serverListEmptyQuickStartHint;

  @NonNull
  public final RecyclerView serverListGrid;

  @NonNull
  public final LinearLayout serverListGridEmpty;

  /**
   * Private, so instances come only from bind, which passes views it has already null-checked.
   */
  private FragmentServerListBinding(@NonNull FrameLayout rootView,
      @NonNull ExtendedFloatingActionButton serverListAdd,
      @NonNull MaterialButton serverListEmptyAdd, @NonNull MaterialButton serverListEmptyBrowse,
      @NonNull MaterialButton serverListEmptyQuickStart,
      @NonNull TextView serverListEmptyQuickStartHint, @NonNull RecyclerView serverListGrid,
      @NonNull LinearLayout serverListGridEmpty) {
    this.rootView = rootView;
    this.serverListAdd = serverListAdd;
    this.serverListEmptyAdd = serverListEmptyAdd;
    this.serverListEmptyBrowse = serverListEmptyBrowse;
    this.serverListEmptyQuickStart = serverListEmptyQuickStart;
    this.serverListEmptyQuickStartHint = serverListEmptyQuickStartHint;
    this.serverListGrid = serverListGrid;
    this.serverListGridEmpty = serverListGridEmpty;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentServerListBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the result is not in any hierarchy
    // yet.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentServerListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout root itself for bind; the parent, if
    // any, only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_server_list, parent, false);
    if (attachToParent) {
      // Precondition: a non-null parent whenever attachToParent is true, or this throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentServerListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block gives every failed lookup one exit, with id left at the id that failed.
    // For example, if the first five views are found but server_list_grid is not, id is
    // server_list_grid when the break fires.
    missingId: {
      id = R.id.server_list_add;
      ExtendedFloatingActionButton serverListAdd = ViewBindings.findChildViewById(rootView, id);
      if (serverListAdd == null) {
        break missingId;
      }

      id = R.id.server_list_empty_add;
      MaterialButton serverListEmptyAdd = ViewBindings.findChildViewById(rootView, id);
      if (serverListEmptyAdd == null) {
        break missingId;
      }

      id = R.id.server_list_empty_browse;
      MaterialButton serverListEmptyBrowse = ViewBindings.findChildViewById(rootView, id);
      if (serverListEmptyBrowse == null) {
        break missingId;
      }

      id = R.id.server_list_empty_quick_start;
      MaterialButton serverListEmptyQuickStart = ViewBindings.findChildViewById(rootView, id);
      if (serverListEmptyQuickStart == null) {
        break missingId;
      }

      id = R.id.server_list_empty_quick_start_hint;
      TextView serverListEmptyQuickStartHint = ViewBindings.findChildViewById(rootView, id);
      if (serverListEmptyQuickStartHint == null) {
        break missingId;
      }

      id = R.id.server_list_grid;
      RecyclerView serverListGrid = ViewBindings.findChildViewById(rootView, id);
      if (serverListGrid == null) {
        break missingId;
      }

      id = R.id.server_list_grid_empty;
      LinearLayout serverListGridEmpty = ViewBindings.findChildViewById(rootView, id);
      if (serverListGridEmpty == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the cast throws ClassCastException if the
      // root is not a FrameLayout.
      return new FragmentServerListBinding((FrameLayout) rootView, serverListAdd,
          serverListEmptyAdd, serverListEmptyBrowse, serverListEmptyQuickStart,
          serverListEmptyQuickStartHint, serverListGrid, serverListGridEmpty);
    }
    // For the example above, the message is "Missing required view with ID: " followed by a
    // resource name ending in id/server_list_grid.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
