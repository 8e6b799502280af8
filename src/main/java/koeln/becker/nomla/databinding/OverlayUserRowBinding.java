/*
 * Holds typed references to the overlay_user_row layout: a LinearLayout root, a name TextView and
 * a state ImageView. inflate creates the row detached, optionally adds it to a parent, and passes
 * it to bind. In bind the root itself doubles as channelUserRowLayout, so only the name and state
 * children are looked up.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

/**
 * Binding for R.layout.overlay_user_row
 */
public final class OverlayUserRowBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    /**
     * This is the same object as rootView, not a separate child. bind assigns it from the cast
     * root.
     */
    @NonNull
    public final LinearLayout channelUserRowLayout;
    @NonNull
    public final TextView userRowName;
    @NonNull
    public final ImageView userRowState;

    private OverlayUserRowBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout channelUserRowLayout,
            @NonNull TextView userRowName, @NonNull ImageView userRowState) {
        this.rootView = rootView;
        this.channelUserRowLayout = channelUserRowLayout;
        this.userRowName = userRowName;
        this.userRowState = userRowState;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate view binding object for R.layout.overlay_user_row.
     */
    @NonNull
    public static OverlayUserRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflate view binding object for R.layout.overlay_user_row.
     */
    @NonNull
    public static OverlayUserRowBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here. addView below needs a non-null parent when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.overlay_user_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OverlayUserRowBinding bind(@NonNull View rootView) {
        int id;
        // Because the root serves as channelUserRowLayout, no lookup is needed for it. This cast
        // runs before any child lookup, so a root that is not a LinearLayout throws
        // ClassCastException before any missing-ID check.
        LinearLayout channelUserRowLayout = (LinearLayout) rootView;

        // Looks up the name first, then the state. If user_row_name is missing, user_row_state is
        // never looked up and the error names user_row_name.
        missingId: {
            id = R.id.user_row_name;
            TextView userRowName = ViewBindings.findChildViewById(rootView, id);
            if (userRowName == null) {
                break missingId;
            }

            id = R.id.user_row_state;
            ImageView userRowState = ViewBindings.findChildViewById(rootView, id);
            if (userRowState == null) {
                break missingId;
            }

            // rootView and channelUserRowLayout are passed as the same object, so both fields
            // refer to one view.
            return new OverlayUserRowBinding((LinearLayout) rootView, channelUserRowLayout, userRowName, userRowState);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
