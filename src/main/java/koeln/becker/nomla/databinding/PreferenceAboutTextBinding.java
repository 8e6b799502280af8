/*
 * Wraps the preference_about_text layout, whose root is a single TextView. inflate creates it
 * detached and optionally adds it to a parent. bind rejects a null root and then uses that same
 * TextView both as the root and as the title field, with no child lookups.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import koeln.becker.nomla.R;

/**
 * Binding for R.layout.preference_about_text
 */
public final class PreferenceAboutTextBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;
    /**
     * Refers to the same TextView as rootView. Setting text through title changes the root itself.
     */
    @NonNull
    public final TextView title;

    private PreferenceAboutTextBinding(@NonNull TextView rootView, @NonNull TextView title) {
        this.rootView = rootView;
        this.title = title;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    /**
     * Inflate view binding object for R.layout.preference_about_text.
     */
    @NonNull
    public static PreferenceAboutTextBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflate view binding object for R.layout.preference_about_text.
     */
    @NonNull
    public static PreferenceAboutTextBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment happens only through addView, which requires a non-null parent when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.preference_about_text, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PreferenceAboutTextBinding bind(@NonNull View rootView) {
        // Checks for null even though the parameter is annotated @NonNull, so a null root fails at
        // once with message "rootView".
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The root is a TextView and is reused as title. A root of any other type throws
        // ClassCastException here.
        TextView title = (TextView) rootView;

        return new PreferenceAboutTextBinding((TextView) rootView, title);
    }
}
