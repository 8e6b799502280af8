/*
 * Holds typed references to the fragment_tokens layout views: a LinearLayout root with an
 * ImageButton, an EditText and a RecyclerView. inflate creates the layout and passes its root to
 * bind. bind finds the three views by id in the order tokenAddButton, tokenField, tokenList, and
 * builds the instance only if all exist; otherwise it throws, naming the first missing id.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

public final class FragmentTokensBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton tokenAddButton;

  @NonNull
  public final EditText tokenField;

  @NonNull
  public final RecyclerView tokenList;

  private FragmentTokensBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton tokenAddButton, @NonNull EditText tokenField,
      @NonNull RecyclerView tokenList) {
    this.rootView = rootView;
    this.tokenAddButton = tokenAddButton;
    this.tokenField = tokenField;
    this.tokenList = tokenList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTokensBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTokensBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout root, not the parent; the parent only
    // provides layout params.
    View root = inflater.inflate(R.layout.fragment_tokens, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTokensBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If tokenAddButton exists but tokenField does not, id is tokenField when the break fires, and
    // the message after the block names it.
    missingId: {
      id = R.id.tokenAddButton;
      ImageButton tokenAddButton = ViewBindings.findChildViewById(rootView, id);
      if (tokenAddButton == null) {
        break missingId;
      }

      id = R.id.tokenField;
      EditText tokenField = ViewBindings.findChildViewById(rootView, id);
      if (tokenField == null) {
        break missingId;
      }

      id = R.id.tokenList;
      RecyclerView tokenList = ViewBindings.findChildViewById(rootView, id);
      if (tokenList == null) {
        break missingId;
      }

      // Throws ClassCastException if the bound root is not a LinearLayout.
      return new FragmentTokensBinding((LinearLayout) rootView, tokenAddButton, tokenField,
          tokenList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
