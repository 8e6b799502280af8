/*
 * Holds typed references to the views of the item_user_action layout: a LinearLayout root with an
 * ImageView, a MaterialSwitch and a TextView. inflate creates that layout and hands its root to
 * bind. bind resolves the three ids in turn and builds the instance through the private
 * constructor, or throws, naming the first missing id.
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

import com.google.android.material.materialswitch.MaterialSwitch;

import koeln.becker.nomla.R;

public final class ItemUserActionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView userActionIcon;

  @NonNull
  public final MaterialSwitch userActionSwitch;

  @NonNull
  public final TextView userActionTitle;

  /**
   * Private; bind is the only caller and passes only non-null views.
   */
  private ItemUserActionBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView userActionIcon, @NonNull MaterialSwitch userActionSwitch,
      @NonNull TextView userActionTitle) {
    this.rootView = rootView;
    this.userActionIcon = userActionIcon;
    this.userActionSwitch = userActionSwitch;
    this.userActionTitle = userActionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUserActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUserActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the layout root, not the parent, because attachToRoot is false; the parent only
    // supplies layout params.
    View root = inflater.inflate(R.layout.item_user_action, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUserActionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If user_action_icon is found and user_action_switch is not, the break leaves id at
    // user_action_switch, which the message then names.
    missingId: {
      id = R.id.user_action_icon;
      ImageView userActionIcon = ViewBindings.findChildViewById(rootView, id);
      if (userActionIcon == null) {
        break missingId;
      }

      id = R.id.user_action_switch;
      MaterialSwitch userActionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (userActionSwitch == null) {
        break missingId;
      }

      id = R.id.user_action_title;
      TextView userActionTitle = ViewBindings.findChildViewById(rootView, id);
      if (userActionTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ItemUserActionBinding((LinearLayout) rootView, userActionIcon, userActionSwitch,
          userActionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
