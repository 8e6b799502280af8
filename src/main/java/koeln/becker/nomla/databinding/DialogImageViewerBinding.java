/*
 * Holds the views of the image viewer dialog under a FrameLayout root: a ZoomImageView, a progress
 * bar, a status text, close, save and share buttons, and an actions LinearLayout. Both inflate
 * overloads pass the inflated root to bind. bind resolves the seven children by id and only then
 * builds the instance. A missing child ends binding with a NullPointerException naming it, so no
 * instance exists with a null field.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;
import koeln.becker.nomla.chat.ZoomImageView;

public final class DialogImageViewerBinding implements ViewBinding {
  /**
   * The root is a FrameLayout, so getRoot returns that type and bind casts to it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout imageViewerActions;

  @NonNull
  public final ImageButton imageViewerClose;

  @NonNull
  public final ZoomImageView imageViewerImage;

  @NonNull
  public final ProgressBar imageViewerProgress;

  @NonNull
  public final ImageButton imageViewerSave;

  @NonNull
  public final ImageButton imageViewerShare;

  @NonNull
  public final TextView imageViewerStatus;

  private DialogImageViewerBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout imageViewerActions, @NonNull ImageButton imageViewerClose,
      @NonNull ZoomImageView imageViewerImage, @NonNull ProgressBar imageViewerProgress,
      @NonNull ImageButton imageViewerSave, @NonNull ImageButton imageViewerShare,
      @NonNull TextView imageViewerStatus) {
    this.rootView = rootView;
    this.imageViewerActions = imageViewerActions;
    this.imageViewerClose = imageViewerClose;
    this.imageViewerImage = imageViewerImage;
    this.imageViewerProgress = imageViewerProgress;
    this.imageViewerSave = imageViewerSave;
    this.imageViewerShare = imageViewerShare;
    this.imageViewerStatus = imageViewerStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, leaving the caller to place the returned root
   * view.
   */
  @NonNull
  public static DialogImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogImageViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the inflated FrameLayout. With true it
    // would return the parent, and bind would receive the parent instead.
    View root = inflater.inflate(R.layout.dialog_image_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogImageViewerBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    // Seven lookups run in field order, and id always holds the most recent one, so a break leaves
    // the missing view's id in it. For example, a layout without image_viewer_progress passes
    // three checks and reports that id.
    missingId: {
      id = R.id.image_viewer_actions;
      LinearLayout imageViewerActions = ViewBindings.findChildViewById(rootView, id);
      if (imageViewerActions == null) {
        break missingId;
      }

      id = R.id.image_viewer_close;
      ImageButton imageViewerClose = ViewBindings.findChildViewById(rootView, id);
      if (imageViewerClose == null) {
        break missingId;
      }

      id = R.id.image_viewer_image;
      // The result is cast to ZoomImageView at the assignment, so a view of another type under
      // this id throws a ClassCastException rather than breaking out.
      ZoomImageView imageViewerImage = ViewBindings.findChildViewById(rootView, id);
      if (imageViewerImage == null) {
        break missingId;
      }

      id = R.id.image_viewer_progress;
      ProgressBar imageViewerProgress = ViewBindings.findChildViewById(rootView, id);
      if (imageViewerProgress == null) {
        break missingId;
      }

      id = R.id.image_viewer_save;
      ImageButton imageViewerSave = ViewBindings.findChildViewById(rootView, id);
      if (imageViewerSave == null) {
        break missingId;
      }

      id = R.id.image_viewer_share;
      ImageButton imageViewerShare = ViewBindings.findChildViewById(rootView, id);
      if (imageViewerShare == null) {
        break missingId;
      }

      id = R.id.image_viewer_status;
      TextView imageViewerStatus = ViewBindings.findChildViewById(rootView, id);
      if (imageViewerStatus == null) {
        break missingId;
      }

      return new DialogImageViewerBinding((FrameLayout) rootView, imageViewerActions,
          imageViewerClose, imageViewerImage, imageViewerProgress, imageViewerSave, imageViewerShare,
          imageViewerStatus);
    }
    // Reached only by a break. getResourceName gives the readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
