/*
 * Gives typed access to the eight views of the bottom_sheet_user_actions layout, whose root is a
 * NestedScrollView. The inflate overloads read the layout and pass its root to bind. bind resolves
 * each child id in turn and only then calls the private constructor, so every field of a returned
 * object is set to a view in the same tree as getRoot(). The first id not found below the root
 * ends bind with a NullPointerException that carries that id's resource name.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;

import koeln.becker.nomla.R;

public final class BottomSheetUserActionsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView userActionsComment;

  @NonNull
  public final TextView userActionsName;

  /**
   * Bound by id only; this class adds and removes nothing in it, so any rows it holds come from
   * the layout or from callers.
   */
  @NonNull
  public final LinearLayout userActionsRows;

  @NonNull
  public final TextView userActionsStatus;

  @NonNull
  public final MaterialButton userActionsVolumeReset;

  @NonNull
  public final LinearLayout userActionsVolumeSection;

  @NonNull
  public final Slider userActionsVolumeSlider;

  @NonNull
  public final TextView userActionsVolumeValue;

  /**
   * Only bind calls this, after every lookup has returned non-null. It just stores the references.
   */
  private BottomSheetUserActionsBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView userActionsComment, @NonNull TextView userActionsName,
      @NonNull LinearLayout userActionsRows, @NonNull TextView userActionsStatus,
      @NonNull MaterialButton userActionsVolumeReset,
      @NonNull LinearLayout userActionsVolumeSection, @NonNull Slider userActionsVolumeSlider,
      @NonNull TextView userActionsVolumeValue) {
    this.rootView = rootView;
    this.userActionsComment = userActionsComment;
    this.userActionsName = userActionsName;
    this.userActionsRows = userActionsRows;
    this.userActionsStatus = userActionsStatus;
    this.userActionsVolumeReset = userActionsVolumeReset;
    this.userActionsVolumeSection = userActionsVolumeSection;
    this.userActionsVolumeSlider = userActionsVolumeSlider;
    this.userActionsVolumeValue = userActionsVolumeValue;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetUserActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetUserActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent to get suitable LayoutParams but never lets the inflater attach, so
    // root is always the layout's own root view, which bind needs, rather than parent.
    View root = inflater.inflate(R.layout.bottom_sheet_user_actions, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetUserActionsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the id currently being searched. Breaking out on a null result leaves it
    // pointing at the missing view for the message below. The fixed order decides which id is
    // named when several are absent.
    missingId: {
      id = R.id.user_actions_comment;
      TextView userActionsComment = ViewBindings.findChildViewById(rootView, id);
      if (userActionsComment == null) {
        break missingId;
      }

      id = R.id.user_actions_name;
      TextView userActionsName = ViewBindings.findChildViewById(rootView, id);
      if (userActionsName == null) {
        break missingId;
      }

      id = R.id.user_actions_rows;
      LinearLayout userActionsRows = ViewBindings.findChildViewById(rootView, id);
      if (userActionsRows == null) {
        break missingId;
      }

      id = R.id.user_actions_status;
      TextView userActionsStatus = ViewBindings.findChildViewById(rootView, id);
      if (userActionsStatus == null) {
        break missingId;
      }

      id = R.id.user_actions_volume_reset;
      MaterialButton userActionsVolumeReset = ViewBindings.findChildViewById(rootView, id);
      if (userActionsVolumeReset == null) {
        break missingId;
      }

      id = R.id.user_actions_volume_section;
      LinearLayout userActionsVolumeSection = ViewBindings.findChildViewById(rootView, id);
      if (userActionsVolumeSection == null) {
        break missingId;
      }

      id = R.id.user_actions_volume_slider;
      Slider userActionsVolumeSlider = ViewBindings.findChildViewById(rootView, id);
      if (userActionsVolumeSlider == null) {
        break missingId;
      }

      id = R.id.user_actions_volume_value;
      TextView userActionsVolumeValue = ViewBindings.findChildViewById(rootView, id);
      if (userActionsVolumeValue == null) {
        break missingId;
      }

      // The root is cast to NestedScrollView here, so a layout with another root type fails with a
      // ClassCastException even after all lookups have succeeded.
      return new BottomSheetUserActionsBinding((NestedScrollView) rootView, userActionsComment,
          userActionsName, userActionsRows, userActionsStatus, userActionsVolumeReset,
          userActionsVolumeSection, userActionsVolumeSlider, userActionsVolumeValue);
    }
    // Converts the failing id to its resource name, such as one ending in id/user_actions_status,
    // for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
