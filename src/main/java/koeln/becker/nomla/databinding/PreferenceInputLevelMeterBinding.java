/*
 * Holds typed references to the preference_input_level_meter layout: a LinearLayout root with a
 * LevelMeterView, a caption TextView, and title and summary TextViews. The inflate overloads
 * create the layout detached, optionally add it to a parent, and pass it to bind. bind mixes app
 * IDs with framework IDs (android.R.id.title and android.R.id.summary) and throws naming the first
 * ID it cannot find.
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

import koeln.becker.nomla.R;
import koeln.becker.nomla.preference.LevelMeterView;

/**
 * Binding for R.layout.preference_input_level_meter
 */
public final class PreferenceInputLevelMeterBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    /**
     * Typed as the app's own LevelMeterView, so the view found under level_meter must be that
     * class or a subclass.
     */
    @NonNull
    public final LevelMeterView levelMeter;
    @NonNull
    public final TextView levelMeterCaption;
    @NonNull
    public final TextView summary;
    @NonNull
    public final TextView title;

    private PreferenceInputLevelMeterBinding(@NonNull LinearLayout rootView, @NonNull LevelMeterView levelMeter,
            @NonNull TextView levelMeterCaption, @NonNull TextView summary, @NonNull TextView title) {
        this.rootView = rootView;
        this.levelMeter = levelMeter;
        this.levelMeterCaption = levelMeterCaption;
        this.summary = summary;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate view binding object for R.layout.preference_input_level_meter.
     */
    @NonNull
    public static PreferenceInputLevelMeterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflate view binding object for R.layout.preference_input_level_meter.
     */
    @NonNull
    public static PreferenceInputLevelMeterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach the view, so addView is the only attachment path. It
        // needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.preference_input_level_meter, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PreferenceInputLevelMeterBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in this order: level_meter, level_meter_caption, summary, title. The first
        // missing one ends the block with id still set to it.
        missingId: {
            id = R.id.level_meter;
            LevelMeterView levelMeter = ViewBindings.findChildViewById(rootView, id);
            if (levelMeter == null) {
                break missingId;
            }

            id = R.id.level_meter_caption;
            TextView levelMeterCaption = ViewBindings.findChildViewById(rootView, id);
            if (levelMeterCaption == null) {
                break missingId;
            }

            // Summary and title use framework IDs, not app IDs. If either is missing,
            // getResourceName reports a name in the android package rather than the app's.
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

            // Built only after all four children are found. The cast requires a LinearLayout root.
            return new PreferenceInputLevelMeterBinding((LinearLayout) rootView, levelMeter, levelMeterCaption,
                    summary, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
