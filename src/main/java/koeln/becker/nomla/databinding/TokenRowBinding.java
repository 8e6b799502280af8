/*
 * Binds a token row layout: a LinearLayout root holding a delete button and a title text, exposed
 * as final fields after one lookup pass. inflate creates the view detached, attaches it only on
 * request, and delegates to bind, which throws a NullPointerException naming the first id not
 * found.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

public final class TokenRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton tokenItemDelete;

  @NonNull
  public final TextView tokenItemTitle;

  /**
   * Private, so only bind creates instances, and only once both children have been found.
   */
  private TokenRowBinding(@NonNull LinearLayout rootView, @NonNull ImageButton tokenItemDelete,
      @NonNull TextView tokenItemTitle) {
    this.rootView = rootView;
    this.tokenItemDelete = tokenItemDelete;
    this.tokenItemTitle = tokenItemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TokenRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TokenRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.token_row, parent, false);
    // attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TokenRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Looks up the delete button first, then the title. If both are missing, only
    // tokenItemDelete's name appears in the message.
    missingId: {
      id = R.id.tokenItemDelete;
      ImageButton tokenItemDelete = ViewBindings.findChildViewById(rootView, id);
      if (tokenItemDelete == null) {
        break missingId;
      }

      id = R.id.tokenItemTitle;
      TextView tokenItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (tokenItemTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new TokenRowBinding((LinearLayout) rootView, tokenItemDelete, tokenItemTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
