/*
 * Binds the key select preference dialog layout, whose only required child is a TextView for the
 * selected value under a LinearLayout root. inflate hands the new root to bind, which looks that
 * child up and throws if it is absent.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

public final class DialogKeyselectPreferenceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView keySelectValueView;

  private DialogKeyselectPreferenceBinding(@NonNull LinearLayout rootView,
      @NonNull TextView keySelectValueView) {
    this.rootView = rootView;
    this.keySelectValueView = keySelectValueView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogKeyselectPreferenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogKeyselectPreferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, so root is the new layout. Attaching, if asked, needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.dialog_keyselect_preference, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogKeyselectPreferenceBinding bind(@NonNull View rootView) {
    // With a single view no labelled block is needed: the one failed lookup throws directly.
    int id = R.id.key_select_value_view;
    TextView keySelectValueView = ViewBindings.findChildViewById(rootView, id);
    if (keySelectValueView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root is cast unchecked to LinearLayout, so another root type throws a
    // ClassCastException.
    return new DialogKeyselectPreferenceBinding((LinearLayout) rootView, keySelectValueView);
  }
}
