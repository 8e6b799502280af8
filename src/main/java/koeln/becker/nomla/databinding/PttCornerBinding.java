/*
 * Wraps the ptt_corner layout, whose only referenced view is its FrameLayout root. inflate creates
 * it detached and optionally adds it to a parent. bind does no child lookups: it only rejects a
 * null root and casts it.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import koeln.becker.nomla.R;

/**
 * Binding for R.layout.ptt_corner
 */
public final class PttCornerBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    private PttCornerBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate view binding object for R.layout.ptt_corner.
     */
    @NonNull
    public static PttCornerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflate view binding object for R.layout.ptt_corner.
     */
    @NonNull
    public static PttCornerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only provides layout params. With attachToParent true, parent must be
        // non-null for addView.
        View root = inflater.inflate(R.layout.ptt_corner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PttCornerBinding bind(@NonNull View rootView) {
        // Runs despite the @NonNull annotation, so a null root fails here with message "rootView".
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The cast throws ClassCastException if the root is not a FrameLayout.
        return new PttCornerBinding((FrameLayout) rootView);
    }
}
