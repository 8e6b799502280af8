/*
 * Wraps the certificate_info layout, a LinearLayout root with one required TextView, so callers
 * get that text view typed without a lookup of their own. Both inflate overloads end in bind,
 * which checks the one child and casts the root.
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

/**
 * ViewBinding für {@code certificate_info.xml}.
 */
public final class CertificateInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView certificateInfoText;

  private CertificateInfoBinding(@NonNull LinearLayout rootView,
      @NonNull TextView certificateInfoText) {
    this.rootView = rootView;
    this.certificateInfoText = certificateInfoText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CertificateInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CertificateInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view, so root is the LinearLayout itself and not parent. If
    // attachment is asked for, it happens on the next line and needs a non-null parent.
    View root = inflater.inflate(R.layout.certificate_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CertificateInfoBinding bind(@NonNull View rootView) {
    // With only one child to check, bind throws directly when it is missing and names the id
    // through getResourceName.
    int id = R.id.certificate_info_text;
    TextView certificateInfoText = ViewBindings.findChildViewById(rootView, id);
    if (certificateInfoText == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    // A root that is not a LinearLayout fails this cast with a ClassCastException.
    return new CertificateInfoBinding((LinearLayout) rootView, certificateInfoText);
  }
}
