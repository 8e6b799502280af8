/*
 * Binds the fourteen required children of the fragment_public_server_list layout to final typed
 * fields. These are a search input, country chips, a two-button sort toggle, the serverListGrid
 * RecyclerView, count, empty and notice texts, an error container with its title, a retry button,
 * a controls LinearLayout and a progress bar. inflate builds the layout and forwards its root to
 * bind, which looks up each child by id in a fixed order. It throws a NullPointerException naming
 * the first id it cannot find, so a successful bind yields a binding where no field is null, and
 * getRoot returns the LinearLayout root.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;

import koeln.becker.nomla.R;

public final class FragmentPublicServerListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ChipGroup serverCountryChips;

  @NonNull
  public final LinearLayout serverListControls;

  @NonNull
  public final TextView serverListCount;

  @NonNull
  public final TextView serverListEmpty;

  /**
   * serverListError is a LinearLayout and serverListErrorTitle a TextView. Both ids are required
   * separately, so dropping the title from the layout fails bind even when the container is
   * present.
   */
  @NonNull
  public final LinearLayout serverListError;

  @NonNull
  public final TextView serverListErrorTitle;

  @NonNull
  public final RecyclerView serverListGrid;

  @NonNull
  public final MaterialButton serverListRetry;

  @NonNull
  public final TextView serverListTorNotice;

  @NonNull
  public final ProgressBar serverProgress;

  @NonNull
  public final TextInputEditText serverSearch;

  @NonNull
  public final MaterialButtonToggleGroup serverSort;

  @NonNull
  public final MaterialButton serverSortPing;

  @NonNull
  public final MaterialButton serverSortUsers;

  /**
   * Only bind constructs instances, and only after each view has been found.
   */
  private FragmentPublicServerListBinding(@NonNull LinearLayout rootView,
      @NonNull ChipGroup serverCountryChips, @NonNull LinearLayout serverListControls,
      @NonNull TextView serverListCount, @NonNull TextView serverListEmpty,
      @NonNull LinearLayout serverListError, @NonNull TextView serverListErrorTitle,
      @NonNull RecyclerView serverListGrid, @NonNull MaterialButton serverListRetry,
      @NonNull TextView serverListTorNotice, @NonNull ProgressBar serverProgress,
      @NonNull TextInputEditText serverSearch,
      @NonNull MaterialButtonToggleGroup serverSort, @NonNull MaterialButton serverSortPing,
      @NonNull MaterialButton serverSortUsers) {
    this.rootView = rootView;
    this.serverCountryChips = serverCountryChips;
    this.serverListControls = serverListControls;
    this.serverListCount = serverListCount;
    this.serverListEmpty = serverListEmpty;
    this.serverListError = serverListError;
    this.serverListErrorTitle = serverListErrorTitle;
    this.serverListGrid = serverListGrid;
    this.serverListRetry = serverListRetry;
    this.serverListTorNotice = serverListTorNotice;
    this.serverProgress = serverProgress;
    this.serverSearch = serverSearch;
    this.serverSort = serverSort;
    this.serverSortPing = serverSortPing;
    this.serverSortUsers = serverSortUsers;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPublicServerListBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPublicServerListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so the inflater never attaches; parent, if given, still supplies layout
    // params. The manual addView below needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_public_server_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPublicServerListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is set before each lookup so the break leaves it at the missing view. For instance, if
      // server_country_chips and server_list_controls are found but server_list_count is not, the
      // message carries server_list_count's resource name and later lookups are skipped.
      id = R.id.server_country_chips;
      ChipGroup serverCountryChips = ViewBindings.findChildViewById(rootView, id);
      if (serverCountryChips == null) {
        break missingId;
      }

      id = R.id.server_list_controls;
      LinearLayout serverListControls = ViewBindings.findChildViewById(rootView, id);
      if (serverListControls == null) {
        break missingId;
      }

      id = R.id.server_list_count;
      TextView serverListCount = ViewBindings.findChildViewById(rootView, id);
      if (serverListCount == null) {
        break missingId;
      }

      id = R.id.server_list_empty;
      TextView serverListEmpty = ViewBindings.findChildViewById(rootView, id);
      if (serverListEmpty == null) {
        break missingId;
      }

      id = R.id.server_list_error;
      LinearLayout serverListError = ViewBindings.findChildViewById(rootView, id);
      if (serverListError == null) {
        break missingId;
      }

      id = R.id.server_list_error_title;
      TextView serverListErrorTitle = ViewBindings.findChildViewById(rootView, id);
      if (serverListErrorTitle == null) {
        break missingId;
      }

      id = R.id.server_list_grid;
      RecyclerView serverListGrid = ViewBindings.findChildViewById(rootView, id);
      if (serverListGrid == null) {
        break missingId;
      }

      id = R.id.server_list_retry;
      MaterialButton serverListRetry = ViewBindings.findChildViewById(rootView, id);
      if (serverListRetry == null) {
        break missingId;
      }

      id = R.id.server_list_tor_notice;
      TextView serverListTorNotice = ViewBindings.findChildViewById(rootView, id);
      if (serverListTorNotice == null) {
        break missingId;
      }

      // This id is serverProgress in camelCase, unlike the snake_case ids around it. The lookup
      // needs the exact name from the layout, so renaming it on one side only breaks the
      // reference.
      id = R.id.serverProgress;
      ProgressBar serverProgress = ViewBindings.findChildViewById(rootView, id);
      if (serverProgress == null) {
        break missingId;
      }

      id = R.id.server_search;
      // Assignment casts the generic lookup result to the declared type, so a layout view of a
      // different class throws ClassCastException here rather than taking the missing-id path.
      TextInputEditText serverSearch = ViewBindings.findChildViewById(rootView, id);
      if (serverSearch == null) {
        break missingId;
      }

      id = R.id.server_sort;
      MaterialButtonToggleGroup serverSort = ViewBindings.findChildViewById(rootView, id);
      if (serverSort == null) {
        break missingId;
      }

      id = R.id.server_sort_ping;
      MaterialButton serverSortPing = ViewBindings.findChildViewById(rootView, id);
      if (serverSortPing == null) {
        break missingId;
      }

      id = R.id.server_sort_users;
      MaterialButton serverSortUsers = ViewBindings.findChildViewById(rootView, id);
      if (serverSortUsers == null) {
        break missingId;
      }

      // The root cast requires a LinearLayout root; a root of another ViewGroup type passes every
      // lookup and then throws ClassCastException.
      return new FragmentPublicServerListBinding((LinearLayout) rootView, serverCountryChips,
          serverListControls, serverListCount, serverListEmpty, serverListError,
          serverListErrorTitle, serverListGrid, serverListRetry, serverListTorNotice,
          serverProgress, serverSearch, serverSort, serverSortPing, serverSortUsers);
    }
    // Only reached by a break; the id left in place is turned into its resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
