/*
 * Binds the bottom_sheet_audio_panel layout, rooted in a NestedScrollView, to typed references for
 * its controls: device choice, echo switch, level meter, microphone toggle, and two button toggle
 * groups for noise handling and transmit mode, together with their buttons, labels and captions.
 * inflate creates the view tree and passes its root to bind, which resolves twenty-one ids one
 * after another and builds the holder only when every lookup succeeds. A missing id ends in a
 * NullPointerException naming that id; a view of the wrong class, or a root that is not a
 * NestedScrollView, ends in a ClassCastException.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

import koeln.becker.nomla.R;
import koeln.becker.nomla.preference.LevelMeterView;

public final class BottomSheetAudioPanelBinding implements ViewBinding {
  /**
   * Always the same object bind was given; getRoot returns it typed as NestedScrollView, so
   * callers need no cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * A RadioGroup, so at most one radio button among its children is checked at a time.
   */
  @NonNull
  public final RadioGroup audioPanelDevices;

  @NonNull
  public final TextView audioPanelDevicesLabel;

  @NonNull
  public final MaterialButton audioPanelDoubleTalk;

  @NonNull
  public final MaterialSwitch audioPanelEcho;

  /**
   * Typed as the app's own LevelMeterView from the preference package; a layout that puts another
   * view class under audio_panel_meter makes bind fail with ClassCastException.
   */
  @NonNull
  public final LevelMeterView audioPanelMeter;

  @NonNull
  public final TextView audioPanelMeterCaption;

  @NonNull
  public final TextView audioPanelMicHint;

  @NonNull
  public final TextView audioPanelMicLabel;

  @NonNull
  public final MaterialButton audioPanelMicToggle;

  /**
   * The noise buttons are bound as their own fields next to this group, so each can be reached
   * directly as well as through the group.
   */
  @NonNull
  public final MaterialButtonToggleGroup audioPanelNoise;

  @NonNull
  public final TextView audioPanelNoiseLabel;

  @NonNull
  public final MaterialButton audioPanelNoiseNone;

  @NonNull
  public final MaterialButton audioPanelNoiseRnnoise;

  @NonNull
  public final MaterialButton audioPanelNoiseSpeex;

  @NonNull
  public final TextView audioPanelTitle;

  /**
   * Same arrangement as the noise group, with the continuous, ptt and voice buttons bound as
   * separate fields.
   */
  @NonNull
  public final MaterialButtonToggleGroup audioPanelTransmit;

  @NonNull
  public final MaterialButton audioPanelTransmitContinuous;

  @NonNull
  public final TextView audioPanelTransmitLabel;

  @NonNull
  public final MaterialButton audioPanelTransmitPtt;

  /**
   * A TextView like the labels; the binding only exposes it and sets no text on it.
   */
  @NonNull
  public final TextView audioPanelTransmitState;

  @NonNull
  public final MaterialButton audioPanelTransmitVoice;

  /**
   * Private, so instances come only from bind, which passes a found view for every argument; all
   * fields are final and set once here.
   */
  private BottomSheetAudioPanelBinding(@NonNull NestedScrollView rootView,
      @NonNull RadioGroup audioPanelDevices, @NonNull TextView audioPanelDevicesLabel,
      @NonNull MaterialButton audioPanelDoubleTalk, @NonNull MaterialSwitch audioPanelEcho,
      @NonNull LevelMeterView audioPanelMeter, @NonNull TextView audioPanelMeterCaption,
      @NonNull TextView audioPanelMicHint, @NonNull TextView audioPanelMicLabel,
      @NonNull MaterialButton audioPanelMicToggle,
      @NonNull MaterialButtonToggleGroup audioPanelNoise, @NonNull TextView audioPanelNoiseLabel,
      @NonNull MaterialButton audioPanelNoiseNone,
      @NonNull MaterialButton audioPanelNoiseRnnoise,
      @NonNull MaterialButton audioPanelNoiseSpeex, @NonNull TextView audioPanelTitle,
      @NonNull MaterialButtonToggleGroup audioPanelTransmit,
      @NonNull MaterialButton audioPanelTransmitContinuous,
      @NonNull TextView audioPanelTransmitLabel, @NonNull MaterialButton audioPanelTransmitPtt,
      @NonNull TextView audioPanelTransmitState,
      @NonNull MaterialButton audioPanelTransmitVoice) {
    this.rootView = rootView;
    this.audioPanelDevices = audioPanelDevices;
    this.audioPanelDevicesLabel = audioPanelDevicesLabel;
    this.audioPanelDoubleTalk = audioPanelDoubleTalk;
    this.audioPanelEcho = audioPanelEcho;
    this.audioPanelMeter = audioPanelMeter;
    this.audioPanelMeterCaption = audioPanelMeterCaption;
    this.audioPanelMicHint = audioPanelMicHint;
    this.audioPanelMicLabel = audioPanelMicLabel;
    this.audioPanelMicToggle = audioPanelMicToggle;
    this.audioPanelNoise = audioPanelNoise;
    this.audioPanelNoiseLabel = audioPanelNoiseLabel;
    this.audioPanelNoiseNone = audioPanelNoiseNone;
    this.audioPanelNoiseRnnoise = audioPanelNoiseRnnoise;
    this.audioPanelNoiseSpeex = audioPanelNoiseSpeex;
    this.audioPanelTitle = audioPanelTitle;
    this.audioPanelTransmit = audioPanelTransmit;
    this.audioPanelTransmitContinuous = audioPanelTransmitContinuous;
    this.audioPanelTransmitLabel = audioPanelTransmitLabel;
    this.audioPanelTransmitPtt = audioPanelTransmitPtt;
    this.audioPanelTransmitState = audioPanelTransmitState;
    this.audioPanelTransmitVoice = audioPanelTransmitVoice;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetAudioPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetAudioPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attachToRoot false lets the parent supply the root's
    // layout params without adding it; the manual addView that follows then attaches it, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.bottom_sheet_audio_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetAudioPanelBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup and breaks out on null, so after the block id
    // still names the first view that was missing; views later in the order are then not checked
    // at all.
    missingId: {
      id = R.id.audio_panel_devices;
      // findChildViewById searches below rootView, and its generic return type makes the
      // assignment cast the found view, so a view of the wrong class throws here rather than
      // yielding null.
      RadioGroup audioPanelDevices = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelDevices == null) {
        break missingId;
      }

      id = R.id.audio_panel_devices_label;
      TextView audioPanelDevicesLabel = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelDevicesLabel == null) {
        break missingId;
      }

      id = R.id.audio_panel_double_talk;
      MaterialButton audioPanelDoubleTalk = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelDoubleTalk == null) {
        break missingId;
      }

      id = R.id.audio_panel_echo;
      MaterialSwitch audioPanelEcho = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelEcho == null) {
        break missingId;
      }

      id = R.id.audio_panel_meter;
      LevelMeterView audioPanelMeter = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelMeter == null) {
        break missingId;
      }

      id = R.id.audio_panel_meter_caption;
      TextView audioPanelMeterCaption = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelMeterCaption == null) {
        break missingId;
      }

      id = R.id.audio_panel_mic_hint;
      TextView audioPanelMicHint = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelMicHint == null) {
        break missingId;
      }

      id = R.id.audio_panel_mic_label;
      TextView audioPanelMicLabel = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelMicLabel == null) {
        break missingId;
      }

      id = R.id.audio_panel_mic_toggle;
      MaterialButton audioPanelMicToggle = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelMicToggle == null) {
        break missingId;
      }

      id = R.id.audio_panel_noise;
      // The toggle groups are looked up like any other view; their member buttons are not read
      // from the group but found separately by their own ids below.
      MaterialButtonToggleGroup audioPanelNoise = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelNoise == null) {
        break missingId;
      }

      id = R.id.audio_panel_noise_label;
      TextView audioPanelNoiseLabel = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelNoiseLabel == null) {
        break missingId;
      }

      id = R.id.audio_panel_noise_none;
      MaterialButton audioPanelNoiseNone = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelNoiseNone == null) {
        break missingId;
      }

      id = R.id.audio_panel_noise_rnnoise;
      MaterialButton audioPanelNoiseRnnoise = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelNoiseRnnoise == null) {
        break missingId;
      }

      id = R.id.audio_panel_noise_speex;
      MaterialButton audioPanelNoiseSpeex = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelNoiseSpeex == null) {
        break missingId;
      }

      id = R.id.audio_panel_title;
      TextView audioPanelTitle = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelTitle == null) {
        break missingId;
      }

      id = R.id.audio_panel_transmit;
      // If audio_panel_transmit is missing, the reported id is this one even when later transmit
      // buttons are also absent, since the block stops at the first break.
      MaterialButtonToggleGroup audioPanelTransmit = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelTransmit == null) {
        break missingId;
      }

      id = R.id.audio_panel_transmit_continuous;
      MaterialButton audioPanelTransmitContinuous = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelTransmitContinuous == null) {
        break missingId;
      }

      id = R.id.audio_panel_transmit_label;
      TextView audioPanelTransmitLabel = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelTransmitLabel == null) {
        break missingId;
      }

      id = R.id.audio_panel_transmit_ptt;
      MaterialButton audioPanelTransmitPtt = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelTransmitPtt == null) {
        break missingId;
      }

      id = R.id.audio_panel_transmit_state;
      TextView audioPanelTransmitState = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelTransmitState == null) {
        break missingId;
      }

      id = R.id.audio_panel_transmit_voice;
      MaterialButton audioPanelTransmitVoice = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelTransmitVoice == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups succeeded; the root cast to NestedScrollView
      // happens here, after the child lookups, so a wrong root type surfaces only once every child
      // was found.
      return new BottomSheetAudioPanelBinding((NestedScrollView) rootView, audioPanelDevices,
          audioPanelDevicesLabel, audioPanelDoubleTalk, audioPanelEcho, audioPanelMeter,
          audioPanelMeterCaption, audioPanelMicHint, audioPanelMicLabel, audioPanelMicToggle,
          audioPanelNoise, audioPanelNoiseLabel, audioPanelNoiseNone, audioPanelNoiseRnnoise,
          audioPanelNoiseSpeex, audioPanelTitle, audioPanelTransmit, audioPanelTransmitContinuous,
          audioPanelTransmitLabel, audioPanelTransmitPtt, audioPanelTransmitState,
          audioPanelTransmitVoice);
    }
    // getResourceName turns the numeric id into its package:type/name text, so the message names
    // the exact view the layout lacks; the exception type is NullPointerException, not a resource
    // error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
