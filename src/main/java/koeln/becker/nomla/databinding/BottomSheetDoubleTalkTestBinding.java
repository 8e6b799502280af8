/*
 * Holds typed references to the views of the bottom_sheet_double_talk_test layout so callers can
 * reach them without doing their own lookups. Either inflate overload reads the layout and hands
 * its root to bind. bind can also wrap a root inflated elsewhere; it finds each required child by
 * id and passes them all to the private constructor. Because the constructor is reached only after
 * every lookup has succeeded, each public field of a returned object is non-null and belongs to
 * the same view tree as getRoot(). A layout that lacks any of the ids fails in bind with a
 * NullPointerException that names that id.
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
import koeln.becker.nomla.preference.LevelMeterView;

public final class BottomSheetDoubleTalkTestBinding implements ViewBinding {
  /**
   * Top of the inflated tree, returned by getRoot(). bind casts the passed root to
   * NestedScrollView, so a layout whose root is another type ends in a ClassCastException there.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView doubleTalkEchoWarning;

  @NonNull
  public final TextView doubleTalkFalseOpen;

  @NonNull
  public final TextView doubleTalkHeard;

  @NonNull
  public final TextView doubleTalkInstruction;

  /**
   * Declared only as View, so callers get no widget-specific methods unless they add their own
   * cast.
   */
  @NonNull
  public final View doubleTalkLamp;

  @NonNull
  public final TextView doubleTalkLampLabel;

  /**
   * Custom meter type from the app's preference package. bind finds it with the same id search it
   * uses for the standard widgets.
   */
  @NonNull
  public final LevelMeterView doubleTalkMeter;

  @NonNull
  public final TextView doubleTalkMethod;

  @NonNull
  public final MaterialButton doubleTalkRetry;

  /**
   * This class sets nothing on the slider; its range and value are whatever the layout and callers
   * give it.
   */
  @NonNull
  public final Slider doubleTalkStrength;

  @NonNull
  public final TextView doubleTalkStrengthHint;

  @NonNull
  public final TextView doubleTalkStrengthLabel;

  @NonNull
  public final MaterialButton doubleTalkStrengthReset;

  @NonNull
  public final LinearLayout doubleTalkStrengthRow;

  @NonNull
  public final TextView doubleTalkStrengthValue;

  @NonNull
  public final TextView doubleTalkTitle;

  @NonNull
  public final MaterialButton doubleTalkToggle;

  /**
   * Private, so bind is the only way to build an instance, which keeps every field non-null. It
   * only stores the references and changes nothing on any view.
   */
  private BottomSheetDoubleTalkTestBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView doubleTalkEchoWarning, @NonNull TextView doubleTalkFalseOpen,
      @NonNull TextView doubleTalkHeard, @NonNull TextView doubleTalkInstruction,
      @NonNull View doubleTalkLamp, @NonNull TextView doubleTalkLampLabel,
      @NonNull LevelMeterView doubleTalkMeter, @NonNull TextView doubleTalkMethod,
      @NonNull MaterialButton doubleTalkRetry, @NonNull Slider doubleTalkStrength,
      @NonNull TextView doubleTalkStrengthHint, @NonNull TextView doubleTalkStrengthLabel,
      @NonNull MaterialButton doubleTalkStrengthReset, @NonNull LinearLayout doubleTalkStrengthRow,
      @NonNull TextView doubleTalkStrengthValue, @NonNull TextView doubleTalkTitle,
      @NonNull MaterialButton doubleTalkToggle) {
    this.rootView = rootView;
    this.doubleTalkEchoWarning = doubleTalkEchoWarning;
    this.doubleTalkFalseOpen = doubleTalkFalseOpen;
    this.doubleTalkHeard = doubleTalkHeard;
    this.doubleTalkInstruction = doubleTalkInstruction;
    this.doubleTalkLamp = doubleTalkLamp;
    this.doubleTalkLampLabel = doubleTalkLampLabel;
    this.doubleTalkMeter = doubleTalkMeter;
    this.doubleTalkMethod = doubleTalkMethod;
    this.doubleTalkRetry = doubleTalkRetry;
    this.doubleTalkStrength = doubleTalkStrength;
    this.doubleTalkStrengthHint = doubleTalkStrengthHint;
    this.doubleTalkStrengthLabel = doubleTalkStrengthLabel;
    this.doubleTalkStrengthReset = doubleTalkStrengthReset;
    this.doubleTalkStrengthRow = doubleTalkStrengthRow;
    this.doubleTalkStrengthValue = doubleTalkStrengthValue;
    this.doubleTalkTitle = doubleTalkTitle;
    this.doubleTalkToggle = doubleTalkToggle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes from the XML are not turned into
   * LayoutParams. The container the caller later adds the view to supplies default ones instead.
   */
  @NonNull
  public static BottomSheetDoubleTalkTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetDoubleTalkTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root gets LayoutParams suited to that container type. Attachment
    // is left false here and done by hand below, so the returned view is the layout root that bind
    // expects rather than the parent.
    View root = inflater.inflate(R.layout.bottom_sheet_double_talk_test, parent, false);
    // If attachToParent is true while parent is null, addView throws a NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetDoubleTalkTestBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id in id before searching. The first null result breaks out of this
    // block and leaves id set to the missing view, so the code after the block can name it.
    // Because the lookups run in the order shown, only the first of several missing ids is
    // reported.
    missingId: {
      id = R.id.double_talk_echo_warning;
      // findChildViewById searches the views below rootView, not rootView itself, and returns the
      // match typed as the variable. A view of another class under this id fails with a
      // ClassCastException at the assignment.
      TextView doubleTalkEchoWarning = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkEchoWarning == null) {
        break missingId;
      }

      id = R.id.double_talk_false_open;
      TextView doubleTalkFalseOpen = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkFalseOpen == null) {
        break missingId;
      }

      id = R.id.double_talk_heard;
      TextView doubleTalkHeard = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkHeard == null) {
        break missingId;
      }

      id = R.id.double_talk_instruction;
      TextView doubleTalkInstruction = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkInstruction == null) {
        break missingId;
      }

      id = R.id.double_talk_lamp;
      View doubleTalkLamp = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkLamp == null) {
        break missingId;
      }

      id = R.id.double_talk_lamp_label;
      TextView doubleTalkLampLabel = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkLampLabel == null) {
        break missingId;
      }

      id = R.id.double_talk_meter;
      LevelMeterView doubleTalkMeter = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkMeter == null) {
        break missingId;
      }

      id = R.id.double_talk_method;
      TextView doubleTalkMethod = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkMethod == null) {
        break missingId;
      }

      id = R.id.double_talk_retry;
      MaterialButton doubleTalkRetry = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkRetry == null) {
        break missingId;
      }

      id = R.id.double_talk_strength;
      Slider doubleTalkStrength = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkStrength == null) {
        break missingId;
      }

      id = R.id.double_talk_strength_hint;
      TextView doubleTalkStrengthHint = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkStrengthHint == null) {
        break missingId;
      }

      id = R.id.double_talk_strength_label;
      TextView doubleTalkStrengthLabel = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkStrengthLabel == null) {
        break missingId;
      }

      id = R.id.double_talk_strength_reset;
      MaterialButton doubleTalkStrengthReset = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkStrengthReset == null) {
        break missingId;
      }

      id = R.id.double_talk_strength_row;
      LinearLayout doubleTalkStrengthRow = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkStrengthRow == null) {
        break missingId;
      }

      id = R.id.double_talk_strength_value;
      TextView doubleTalkStrengthValue = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkStrengthValue == null) {
        break missingId;
      }

      id = R.id.double_talk_title;
      TextView doubleTalkTitle = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkTitle == null) {
        break missingId;
      }

      id = R.id.double_talk_toggle;
      MaterialButton doubleTalkToggle = ViewBindings.findChildViewById(rootView, id);
      if (doubleTalkToggle == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups have found a view.
      return new BottomSheetDoubleTalkTestBinding((NestedScrollView) rootView,
          doubleTalkEchoWarning, doubleTalkFalseOpen, doubleTalkHeard, doubleTalkInstruction,
          doubleTalkLamp, doubleTalkLampLabel, doubleTalkMeter, doubleTalkMethod, doubleTalkRetry,
          doubleTalkStrength, doubleTalkStrengthHint, doubleTalkStrengthLabel,
          doubleTalkStrengthReset, doubleTalkStrengthRow, doubleTalkStrengthValue,
          doubleTalkTitle, doubleTalkToggle);
    }
    // getResourceName turns the numeric id into its package:type/name form, such as one ending in
    // id/double_talk_title, so the exception text shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
