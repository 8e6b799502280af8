/*
 * Gives typed access to the twenty views of the fragment_diagnostics_record layout: buttons, a
 * duration toggle group with four buttons, a note input with its layout, progress views, status
 * and hint texts, and a track list. The binding comes from inflate, which creates the layout and
 * passes its root to bind, or from bind alone when a view tree already exists. bind fetches every
 * child by id in a fixed order and throws at the first absence, so a returned binding has all
 * fields non-null. getRoot exposes the root LinearLayout that bind was handed.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import koeln.becker.nomla.R;

public final class FragmentDiagnosticsRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout recordActions;

  @NonNull
  public final MaterialButton recordCancel;

  @NonNull
  public final MaterialButton recordDiscard;

  /**
   * The toggle group and each of its four buttons are separate required fields. Removing a button
   * from the layout makes bind throw even though the group itself is still present.
   */
  @NonNull
  public final MaterialButtonToggleGroup recordDuration;

  @NonNull
  public final MaterialButton recordDuration10;

  @NonNull
  public final MaterialButton recordDuration20;

  @NonNull
  public final MaterialButton recordDuration30;

  @NonNull
  public final MaterialButton recordDuration5;

  @NonNull
  public final TextView recordDurationLabel;

  @NonNull
  public final TextView recordEmpty;

  /**
   * recordNote is a TextInputEditText and recordNoteLayout a TextInputLayout, each looked up by
   * its own id, so both ids must exist in the layout.
   */
  @NonNull
  public final TextInputEditText recordNote;

  @NonNull
  public final TextInputLayout recordNoteLayout;

  @NonNull
  public final TextView recordPlaybackHint;

  /**
   * recordProgress, recordProgressGroup and recordProgressText each have their own required id;
   * the group is bound separately as a LinearLayout.
   */
  @NonNull
  public final LinearProgressIndicator recordProgress;

  @NonNull
  public final LinearLayout recordProgressGroup;

  @NonNull
  public final TextView recordProgressText;

  @NonNull
  public final MaterialButton recordShare;

  @NonNull
  public final MaterialButton recordStart;

  @NonNull
  public final TextView recordStatus;

  @NonNull
  public final RecyclerView recordTracks;

  private FragmentDiagnosticsRecordBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout recordActions, @NonNull MaterialButton recordCancel,
      @NonNull MaterialButton recordDiscard,
      @NonNull MaterialButtonToggleGroup recordDuration,
      @NonNull MaterialButton recordDuration10, @NonNull MaterialButton recordDuration20,
      @NonNull MaterialButton recordDuration30, @NonNull MaterialButton recordDuration5,
      @NonNull TextView recordDurationLabel, @NonNull TextView recordEmpty,
      @NonNull TextInputEditText recordNote, @NonNull TextInputLayout recordNoteLayout,
      @NonNull TextView recordPlaybackHint, @NonNull LinearProgressIndicator recordProgress,
      @NonNull LinearLayout recordProgressGroup, @NonNull TextView recordProgressText,
      @NonNull MaterialButton recordShare, @NonNull MaterialButton recordStart,
      @NonNull TextView recordStatus, @NonNull RecyclerView recordTracks) {
    this.rootView = rootView;
    this.recordActions = recordActions;
    this.recordCancel = recordCancel;
    this.recordDiscard = recordDiscard;
    this.recordDuration = recordDuration;
    this.recordDuration10 = recordDuration10;
    this.recordDuration20 = recordDuration20;
    this.recordDuration30 = recordDuration30;
    this.recordDuration5 = recordDuration5;
    this.recordDurationLabel = recordDurationLabel;
    this.recordEmpty = recordEmpty;
    this.recordNote = recordNote;
    this.recordNoteLayout = recordNoteLayout;
    this.recordPlaybackHint = recordPlaybackHint;
    this.recordProgress = recordProgress;
    this.recordProgressGroup = recordProgressGroup;
    this.recordProgressText = recordProgressText;
    this.recordShare = recordShare;
    this.recordStart = recordStart;
    this.recordStatus = recordStatus;
    this.recordTracks = recordTracks;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiagnosticsRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and false, the root is created without a container's layout params and
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiagnosticsRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly; the parent only supplies layout params. When
    // attachToParent is true, addView below attaches the root, and a null parent there throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_diagnostics_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiagnosticsRecordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Every step assigns id before looking it up, so the break leaves id at the first missing
      // view. If record_actions, record_cancel and record_discard resolve but record_duration does
      // not, the thrown message names record_duration and no later ids are checked.
      id = R.id.record_actions;
      LinearLayout recordActions = ViewBindings.findChildViewById(rootView, id);
      if (recordActions == null) {
        break missingId;
      }

      id = R.id.record_cancel;
      MaterialButton recordCancel = ViewBindings.findChildViewById(rootView, id);
      if (recordCancel == null) {
        break missingId;
      }

      id = R.id.record_discard;
      MaterialButton recordDiscard = ViewBindings.findChildViewById(rootView, id);
      if (recordDiscard == null) {
        break missingId;
      }

      id = R.id.record_duration;
      MaterialButtonToggleGroup recordDuration = ViewBindings.findChildViewById(rootView, id);
      if (recordDuration == null) {
        break missingId;
      }

      id = R.id.record_duration_10;
      MaterialButton recordDuration10 = ViewBindings.findChildViewById(rootView, id);
      if (recordDuration10 == null) {
        break missingId;
      }

      id = R.id.record_duration_20;
      MaterialButton recordDuration20 = ViewBindings.findChildViewById(rootView, id);
      if (recordDuration20 == null) {
        break missingId;
      }

      id = R.id.record_duration_30;
      MaterialButton recordDuration30 = ViewBindings.findChildViewById(rootView, id);
      if (recordDuration30 == null) {
        break missingId;
      }

      // record_duration_5 is checked after the 30 button, following the field order rather than
      // numeric order. The sequence only decides which missing id is reported first when several
      // are absent.
      id = R.id.record_duration_5;
      MaterialButton recordDuration5 = ViewBindings.findChildViewById(rootView, id);
      if (recordDuration5 == null) {
        break missingId;
      }

      id = R.id.record_duration_label;
      TextView recordDurationLabel = ViewBindings.findChildViewById(rootView, id);
      if (recordDurationLabel == null) {
        break missingId;
      }

      id = R.id.record_empty;
      TextView recordEmpty = ViewBindings.findChildViewById(rootView, id);
      if (recordEmpty == null) {
        break missingId;
      }

      id = R.id.record_note;
      TextInputEditText recordNote = ViewBindings.findChildViewById(rootView, id);
      if (recordNote == null) {
        break missingId;
      }

      id = R.id.record_note_layout;
      TextInputLayout recordNoteLayout = ViewBindings.findChildViewById(rootView, id);
      if (recordNoteLayout == null) {
        break missingId;
      }

      id = R.id.record_playback_hint;
      TextView recordPlaybackHint = ViewBindings.findChildViewById(rootView, id);
      if (recordPlaybackHint == null) {
        break missingId;
      }

      id = R.id.record_progress;
      // The assigned type must be the layout's real view class. The generic lookup's result is
      // cast on assignment, so a mismatch throws ClassCastException instead of taking the error
      // path.
      LinearProgressIndicator recordProgress = ViewBindings.findChildViewById(rootView, id);
      if (recordProgress == null) {
        break missingId;
      }

      id = R.id.record_progress_group;
      LinearLayout recordProgressGroup = ViewBindings.findChildViewById(rootView, id);
      if (recordProgressGroup == null) {
        break missingId;
      }

      id = R.id.record_progress_text;
      TextView recordProgressText = ViewBindings.findChildViewById(rootView, id);
      if (recordProgressText == null) {
        break missingId;
      }

      id = R.id.record_share;
      MaterialButton recordShare = ViewBindings.findChildViewById(rootView, id);
      if (recordShare == null) {
        break missingId;
      }

      id = R.id.record_start;
      MaterialButton recordStart = ViewBindings.findChildViewById(rootView, id);
      if (recordStart == null) {
        break missingId;
      }

      id = R.id.record_status;
      TextView recordStatus = ViewBindings.findChildViewById(rootView, id);
      if (recordStatus == null) {
        break missingId;
      }

      id = R.id.record_tracks;
      RecyclerView recordTracks = ViewBindings.findChildViewById(rootView, id);
      if (recordTracks == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; a root of another ViewGroup type passes every lookup and
      // then fails at this cast with ClassCastException.
      return new FragmentDiagnosticsRecordBinding((LinearLayout) rootView, recordActions,
          recordCancel, recordDiscard, recordDuration, recordDuration10, recordDuration20,
          recordDuration30, recordDuration5, recordDurationLabel, recordEmpty, recordNote,
          recordNoteLayout, recordPlaybackHint, recordProgress, recordProgressGroup,
          recordProgressText, recordShare, recordStart, recordStatus, recordTracks);
    }
    // Runs only after a break; getResourceName converts the id held at that point into a
    // package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
