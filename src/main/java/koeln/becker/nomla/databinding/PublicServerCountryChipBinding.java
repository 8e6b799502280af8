/*
 * Wraps a country chip layout whose root view is itself a Chip, so the root is the only view this
 * binding holds. Both inflate overloads end in bind, which only null-checks and casts.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.chip.Chip;

import koeln.becker.nomla.R;

public final class PublicServerCountryChipBinding implements ViewBinding {
  @NonNull
  private final Chip rootView;

  private PublicServerCountryChipBinding(@NonNull Chip rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Chip getRoot() {
    return rootView;
  }

  @NonNull
  public static PublicServerCountryChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PublicServerCountryChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false and then adds the view by hand only when asked;
    // attachToParent true therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.public_server_country_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PublicServerCountryChipBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the layout root is not a Chip.
    return new PublicServerCountryChipBinding((Chip) rootView);
  }
}
