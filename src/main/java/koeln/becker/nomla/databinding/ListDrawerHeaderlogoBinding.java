/*
 * Wraps the list_drawer_headerlogo layout, whose only referenced view is its LinearLayout root.
 * inflate creates the root detached and optionally adds it to a parent. bind does no child
 * lookups: it only rejects a null root and casts it.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import koeln.becker.nomla.R;

/**
 * Binding for R.layout.list_drawer_headerlogo
 */
public final class ListDrawerHeaderlogoBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    private ListDrawerHeaderlogoBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate view binding object for R.layout.list_drawer_headerlogo.
     */
    @NonNull
    public static ListDrawerHeaderlogoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflate view binding object for R.layout.list_drawer_headerlogo.
     */
    @NonNull
    public static ListDrawerHeaderlogoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only for layout params. addView requires parent to be non-null when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.list_drawer_headerlogo, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListDrawerHeaderlogoBinding bind(@NonNull View rootView) {
        // This check runs even though the parameter is annotated @NonNull, so a null root fails
        // immediately with message "rootView" instead of inside the cast or later in getRoot.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The cast fails with ClassCastException if the root is not a LinearLayout.
        return new ListDrawerHeaderlogoBinding((LinearLayout) rootView);
    }
}
