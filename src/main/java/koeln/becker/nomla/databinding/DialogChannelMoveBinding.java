/*
 * Binds the channel move dialog layout: a LinearLayout root holding a search field, its
 * TextInputLayout and a RecyclerView list. Callers get an instance from inflate or bind. bind
 * fails with a NullPointerException naming the first of the three ids it cannot find below the
 * root.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import koeln.becker.nomla.R;

public final class DialogChannelMoveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView channelMoveList;

  @NonNull
  public final TextInputEditText channelMoveSearch;

  @NonNull
  public final TextInputLayout channelMoveSearchLayout;

  private DialogChannelMoveBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView channelMoveList, @NonNull TextInputEditText channelMoveSearch,
      @NonNull TextInputLayout channelMoveSearchLayout) {
    this.rootView = rootView;
    this.channelMoveList = channelMoveList;
    this.channelMoveSearch = channelMoveSearch;
    this.channelMoveSearchLayout = channelMoveSearchLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is not attached and gets no layout parameters from a
   * container.
   */
  @NonNull
  public static DialogChannelMoveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChannelMoveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed on as false because the inflater would otherwise return the parent.
    // Attaching is done below instead, so bind always receives the inflated root itself.
    View root = inflater.inflate(R.layout.dialog_channel_move, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChannelMoveBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    // The lookups follow field order: list, then search, then search layout. So with both the list
    // and the search field missing, only channel_move_list is named in the message.
    missingId: {
      id = R.id.channel_move_list;
      RecyclerView channelMoveList = ViewBindings.findChildViewById(rootView, id);
      if (channelMoveList == null) {
        break missingId;
      }

      id = R.id.channel_move_search;
      TextInputEditText channelMoveSearch = ViewBindings.findChildViewById(rootView, id);
      if (channelMoveSearch == null) {
        break missingId;
      }

      id = R.id.channel_move_search_layout;
      TextInputLayout channelMoveSearchLayout = ViewBindings.findChildViewById(rootView, id);
      if (channelMoveSearchLayout == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded. The unchecked cast needs a LinearLayout
      // root.
      return new DialogChannelMoveBinding((LinearLayout) rootView, channelMoveList,
          channelMoveSearch, channelMoveSearchLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
