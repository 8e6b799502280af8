/*
 * Gives typed access to the cancel button, countdown text and message text of the connection
 * banner layout, whose root is a LinearLayout. Inflation and binding meet in bind. bind resolves
 * the three children by id in turn and builds the instance only when all three are present.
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

import com.google.android.material.button.MaterialButton;

import koeln.becker.nomla.R;

public final class ConnectionBannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton connectionBannerCancel;

  @NonNull
  public final TextView connectionBannerCountdown;

  @NonNull
  public final TextView connectionBannerText;

  private ConnectionBannerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton connectionBannerCancel,
      @NonNull TextView connectionBannerCountdown, @NonNull TextView connectionBannerText) {
    this.rootView = rootView;
    this.connectionBannerCancel = connectionBannerCancel;
    this.connectionBannerCountdown = connectionBannerCountdown;
    this.connectionBannerText = connectionBannerText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConnectionBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching so the parent can still set layout parameters, then adds the view
   * only when attachToParent is true. In that case parent must not be null.
   */
  @NonNull
  public static ConnectionBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.connection_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConnectionBannerBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    // A null lookup breaks out of this block with id still holding the id just tried, so the code
    // after the block knows which view was absent.
    missingId: {
      id = R.id.connection_banner_cancel;
      MaterialButton connectionBannerCancel = ViewBindings.findChildViewById(rootView, id);
      if (connectionBannerCancel == null) {
        break missingId;
      }

      id = R.id.connection_banner_countdown;
      TextView connectionBannerCountdown = ViewBindings.findChildViewById(rootView, id);
      if (connectionBannerCountdown == null) {
        break missingId;
      }

      id = R.id.connection_banner_text;
      TextView connectionBannerText = ViewBindings.findChildViewById(rootView, id);
      if (connectionBannerText == null) {
        break missingId;
      }

      // The root is cast without a check, so a layout whose root is not a LinearLayout throws a
      // ClassCastException here.
      return new ConnectionBannerBinding((LinearLayout) rootView, connectionBannerCancel,
          connectionBannerCountdown, connectionBannerText);
    }
    // Turns the numeric id into its resource name so the thrown message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
