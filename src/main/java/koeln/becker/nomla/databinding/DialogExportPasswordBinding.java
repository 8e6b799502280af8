/*
 * Binds the export password dialog layout, giving callers the password field and its confirmation
 * field under a LinearLayout root. Either inflate method leads to bind, which requires both fields
 * to exist and throws otherwise.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

public final class DialogExportPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText exportPassword;

  /**
   * A separate field from exportPassword. The binding only holds both views and does not compare
   * their contents.
   */
  @NonNull
  public final EditText exportPasswordConfirm;

  private DialogExportPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull EditText exportPassword, @NonNull EditText exportPasswordConfirm) {
    this.rootView = rootView;
    this.exportPassword = exportPassword;
    this.exportPasswordConfirm = exportPasswordConfirm;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExportPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExportPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so root is the inflated layout. The
    // explicit addView below does the attaching when asked.
    View root = inflater.inflate(R.layout.dialog_export_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogExportPasswordBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    // exportPassword is checked first, so a layout missing both fields reports export_password.
    missingId: {
      id = R.id.export_password;
      EditText exportPassword = ViewBindings.findChildViewById(rootView, id);
      if (exportPassword == null) {
        break missingId;
      }

      id = R.id.export_password_confirm;
      EditText exportPasswordConfirm = ViewBindings.findChildViewById(rootView, id);
      if (exportPasswordConfirm == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root throws a
      // ClassCastException.
      return new DialogExportPasswordBinding((LinearLayout) rootView, exportPassword,
          exportPasswordConfirm);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
