/*
 * Holds typed references to the overlay layout: a FrameLayout root with close, drag and talk
 * ImageViews, a title TextView, a titlebar LinearLayout and a ListView. The inflate overloads
 * create the layout detached, optionally add it to a parent, and pass it to bind. bind resolves
 * all six children in a fixed order and throws naming the first one missing. Callers use the
 * public fields to wire up the overlay's controls and list, and getRoot to place the whole
 * overlay.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

/**
 * Binding for R.layout.overlay
 */
public final class OverlayBinding implements ViewBinding {
    /**
     * Private; getRoot exposes it as a FrameLayout.
     */
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final ImageView overlayClose;
    @NonNull
    public final ImageView overlayDrag;
    @NonNull
    public final ListView overlayList;
    @NonNull
    public final ImageView overlayTalk;
    @NonNull
    public final TextView overlayTitle;
    @NonNull
    public final LinearLayout overlayTitlebar;

    private OverlayBinding(@NonNull FrameLayout rootView, @NonNull ImageView overlayClose,
            @NonNull ImageView overlayDrag, @NonNull ListView overlayList, @NonNull ImageView overlayTalk,
            @NonNull TextView overlayTitle, @NonNull LinearLayout overlayTitlebar) {
        this.rootView = rootView;
        this.overlayClose = overlayClose;
        this.overlayDrag = overlayDrag;
        this.overlayList = overlayList;
        this.overlayTalk = overlayTalk;
        this.overlayTitle = overlayTitle;
        this.overlayTitlebar = overlayTitlebar;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate view binding object for R.layout.overlay.
     */
    @NonNull
    public static OverlayBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflate view binding object for R.layout.overlay.
     */
    @NonNull
    public static OverlayBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the inflater from attaching the view, so the only attachment is the
        // explicit addView. A true attachToParent therefore needs a non-null parent.
        View root = inflater.inflate(R.layout.overlay, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OverlayBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in this order: close, drag, list, talk, title, titlebar. id always holds the
        // current ID, so breaking out of the block reports precisely the first absent view. For
        // example, if overlay_title and overlay_titlebar are both missing, the message names
        // overlay_title only.
        missingId: {
            id = R.id.overlay_close;
            ImageView overlayClose = ViewBindings.findChildViewById(rootView, id);
            if (overlayClose == null) {
                break missingId;
            }

            id = R.id.overlay_drag;
            ImageView overlayDrag = ViewBindings.findChildViewById(rootView, id);
            if (overlayDrag == null) {
                break missingId;
            }

            id = R.id.overlay_list;
            // The generic return type means a view with this ID that is not a ListView throws
            // ClassCastException at this assignment.
            ListView overlayList = ViewBindings.findChildViewById(rootView, id);
            if (overlayList == null) {
                break missingId;
            }

            id = R.id.overlay_talk;
            ImageView overlayTalk = ViewBindings.findChildViewById(rootView, id);
            if (overlayTalk == null) {
                break missingId;
            }

            id = R.id.overlay_title;
            TextView overlayTitle = ViewBindings.findChildViewById(rootView, id);
            if (overlayTitle == null) {
                break missingId;
            }

            id = R.id.overlay_titlebar;
            LinearLayout overlayTitlebar = ViewBindings.findChildViewById(rootView, id);
            if (overlayTitlebar == null) {
                break missingId;
            }

            // Built only after all six lookups succeed. The root must be a FrameLayout or the cast
            // throws.
            return new OverlayBinding((FrameLayout) rootView, overlayClose, overlayDrag, overlayList,
                    overlayTalk, overlayTitle, overlayTitlebar);
        }
        // Turns the numeric ID of the failed lookup into its resource name for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
