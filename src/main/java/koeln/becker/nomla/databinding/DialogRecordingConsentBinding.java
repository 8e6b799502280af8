/*
 * Binds the recording consent dialog layout: a ScrollView root containing a message text and a
 * don't-show checkbox. Callers inflate it or bind an existing root. bind requires both children
 * and builds the instance only when both are found.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

public final class DialogRecordingConsentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox consentDontShow;

  @NonNull
  public final TextView consentMessage;

  private DialogRecordingConsentBinding(@NonNull ScrollView rootView,
      @NonNull CheckBox consentDontShow, @NonNull TextView consentMessage) {
    this.rootView = rootView;
    this.consentDontShow = consentDontShow;
    this.consentMessage = consentMessage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRecordingConsentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is not attached and gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRecordingConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_recording_consent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRecordingConsentBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    // consent_dont_show is tried before consent_message, so if both are absent the checkbox id is
    // the one reported.
    missingId: {
      id = R.id.consent_dont_show;
      CheckBox consentDontShow = ViewBindings.findChildViewById(rootView, id);
      if (consentDontShow == null) {
        break missingId;
      }

      id = R.id.consent_message;
      TextView consentMessage = ViewBindings.findChildViewById(rootView, id);
      if (consentMessage == null) {
        break missingId;
      }

      // Only reached with both views non-null. The root must be a ScrollView or the cast throws.
      return new DialogRecordingConsentBinding((ScrollView) rootView, consentDontShow,
          consentMessage);
    }
    // Converts the failed id to its resource name so the NullPointerException message names the
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
