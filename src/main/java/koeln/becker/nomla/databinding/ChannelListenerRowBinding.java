/*
 * Binds the channel_listener_row layout, a LinearLayout row holding an icon image, a name text and
 * a stop image. bind looks up those three children by id below the root and builds the object
 * through the private constructor only when all of them are found. The title field is not looked
 * up; bind sets it to the root itself, so it and getRoot() return the same view.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

public final class ChannelListenerRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView listenerRowIcon;

  @NonNull
  public final TextView listenerRowName;

  @NonNull
  public final ImageView listenerRowStop;

  /**
   * Same object as rootView, so anything done through listenerRowTitle acts on the whole row
   * returned by getRoot().
   */
  @NonNull
  public final LinearLayout listenerRowTitle;

  private ChannelListenerRowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView listenerRowIcon, @NonNull TextView listenerRowName,
      @NonNull ImageView listenerRowStop, @NonNull LinearLayout listenerRowTitle) {
    this.rootView = rootView;
    this.listenerRowIcon = listenerRowIcon;
    this.listenerRowName = listenerRowName;
    this.listenerRowStop = listenerRowStop;
    this.listenerRowTitle = listenerRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelListenerRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelListenerRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is not allowed to attach, so root is always the row's LinearLayout, which bind
    // needs. Attaching by hand on the next line needs a non-null parent.
    View root = inflater.inflate(R.layout.channel_listener_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelListenerRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaks out at the first child that is not found. id then holds that child's id for the
    // exception below, and the remaining children are not searched.
    missingId: {
      id = R.id.listener_row_icon;
      ImageView listenerRowIcon = ViewBindings.findChildViewById(rootView, id);
      if (listenerRowIcon == null) {
        break missingId;
      }

      id = R.id.listener_row_name;
      TextView listenerRowName = ViewBindings.findChildViewById(rootView, id);
      if (listenerRowName == null) {
        break missingId;
      }

      id = R.id.listener_row_stop;
      ImageView listenerRowStop = ViewBindings.findChildViewById(rootView, id);
      if (listenerRowStop == null) {
        break missingId;
      }

      // Taken from the root without a lookup, because findChildViewById only searches below
      // rootView. This cast and the one in the constructor call fail with a ClassCastException if
      // the root is not a LinearLayout.
      LinearLayout listenerRowTitle = (LinearLayout) rootView;

      return new ChannelListenerRowBinding((LinearLayout) rootView, listenerRowIcon,
          listenerRowName, listenerRowStop, listenerRowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
