/*
 * Holds typed references to the views of the item_diagnostics_track layout: a LinearLayout root
 * with a TextView, an ImageButton, a MaterialButtonToggleGroup, three MaterialButtons and a
 * TimelineView from the diagnostics package. inflate builds the layout and passes its root to
 * bind. bind resolves the seven ids in alphabetical order and constructs the instance only when
 * all are present; otherwise it throws with the resource name of the first missing id.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import koeln.becker.nomla.R;
import koeln.becker.nomla.diagnostics.TimelineView;

public final class ItemDiagnosticsTrackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView trackName;

  @NonNull
  public final ImageButton trackPlay;

  /**
   * The toggle group and the three rating buttons are separate fields, each resolved by its own
   * id; bind does not check which parent each button has.
   */
  @NonNull
  public final MaterialButtonToggleGroup trackRating;

  @NonNull
  public final MaterialButton trackRatingBad;

  @NonNull
  public final MaterialButton trackRatingGood;

  @NonNull
  public final MaterialButton trackRatingMedium;

  /**
   * Declared with the diagnostics TimelineView type, so the view under track_timeline must be that
   * class or a subclass, or the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final TimelineView trackTimeline;

  private ItemDiagnosticsTrackBinding(@NonNull LinearLayout rootView,
      @NonNull TextView trackName, @NonNull ImageButton trackPlay,
      @NonNull MaterialButtonToggleGroup trackRating, @NonNull MaterialButton trackRatingBad,
      @NonNull MaterialButton trackRatingGood, @NonNull MaterialButton trackRatingMedium,
      @NonNull TimelineView trackTimeline) {
    this.rootView = rootView;
    this.trackName = trackName;
    this.trackPlay = trackPlay;
    this.trackRating = trackRating;
    this.trackRatingBad = trackRatingBad;
    this.trackRatingGood = trackRatingGood;
    this.trackRatingMedium = trackRatingMedium;
    this.trackTimeline = trackTimeline;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDiagnosticsTrackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDiagnosticsTrackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root that bind needs; the parent only
    // supplies layout params.
    View root = inflater.inflate(R.layout.item_diagnostics_track, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDiagnosticsTrackBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // For example, with track_name, track_play and track_rating found but track_rating_bad absent,
    // id is track_rating_bad at the break and the exception names it, even if later ids are
    // missing too.
    missingId: {
      id = R.id.track_name;
      TextView trackName = ViewBindings.findChildViewById(rootView, id);
      if (trackName == null) {
        break missingId;
      }

      id = R.id.track_play;
      ImageButton trackPlay = ViewBindings.findChildViewById(rootView, id);
      if (trackPlay == null) {
        break missingId;
      }

      id = R.id.track_rating;
      MaterialButtonToggleGroup trackRating = ViewBindings.findChildViewById(rootView, id);
      if (trackRating == null) {
        break missingId;
      }

      id = R.id.track_rating_bad;
      MaterialButton trackRatingBad = ViewBindings.findChildViewById(rootView, id);
      if (trackRatingBad == null) {
        break missingId;
      }

      id = R.id.track_rating_good;
      MaterialButton trackRatingGood = ViewBindings.findChildViewById(rootView, id);
      if (trackRatingGood == null) {
        break missingId;
      }

      id = R.id.track_rating_medium;
      MaterialButton trackRatingMedium = ViewBindings.findChildViewById(rootView, id);
      if (trackRatingMedium == null) {
        break missingId;
      }

      id = R.id.track_timeline;
      TimelineView trackTimeline = ViewBindings.findChildViewById(rootView, id);
      if (trackTimeline == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; any other root type throws ClassCastException.
      return new ItemDiagnosticsTrackBinding((LinearLayout) rootView, trackName, trackPlay,
          trackRating, trackRatingBad, trackRatingGood, trackRatingMedium, trackTimeline);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
