/*
 * Holds typed references to the preference_slider layout: a LinearLayout root with a Material
 * Components Slider, a TextView showing the slider value, and framework title and summary
 * TextViews. The inflate overloads inflate it detached, optionally add it to a parent, and pass it
 * to bind. bind resolves all four children in order and throws naming the first missing one.
 * Callers read and drive the slider through these fields and can mirror its value in sliderValue.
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

import com.google.android.material.slider.Slider;

import koeln.becker.nomla.R;

/**
 * Binding for R.layout.preference_slider
 */
public final class PreferenceSliderBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    /**
     * A Material Components Slider, not the framework SeekBar. The view under R.id.slider must be
     * of this type, or the lookup assignment throws ClassCastException.
     */
    @NonNull
    public final Slider slider;
    @NonNull
    public final TextView sliderValue;
    @NonNull
    public final TextView summary;
    @NonNull
    public final TextView title;

    private PreferenceSliderBinding(@NonNull LinearLayout rootView, @NonNull Slider slider,
            @NonNull TextView sliderValue, @NonNull TextView summary, @NonNull TextView title) {
        this.rootView = rootView;
        this.slider = slider;
        this.sliderValue = sliderValue;
        this.summary = summary;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate view binding object for R.layout.preference_slider.
     */
    @NonNull
    public static PreferenceSliderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflate view binding object for R.layout.preference_slider.
     */
    @NonNull
    public static PreferenceSliderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false means only addView attaches the view. That requires a non-null parent when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.preference_slider, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PreferenceSliderBinding bind(@NonNull View rootView) {
        int id;
        // Order: slider, slider_value, then the framework summary and title. id holds the ID of
        // whichever lookup ends the block first.
        missingId: {
            id = R.id.slider;
            Slider slider = ViewBindings.findChildViewById(rootView, id);
            if (slider == null) {
                break missingId;
            }

            id = R.id.slider_value;
            TextView sliderValue = ViewBindings.findChildViewById(rootView, id);
            if (sliderValue == null) {
                break missingId;
            }

            // A framework ID. A missing summary is reported with an android-package resource name.
            id = android.R.id.summary;
            TextView summary = ViewBindings.findChildViewById(rootView, id);
            if (summary == null) {
                break missingId;
            }

            id = android.R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Reached only when all four children exist. The root must be a LinearLayout.
            return new PreferenceSliderBinding((LinearLayout) rootView, slider, sliderValue, summary, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
