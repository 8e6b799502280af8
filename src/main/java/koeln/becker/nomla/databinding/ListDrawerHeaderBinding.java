/*
 * Holds typed references to the list_drawer_header layout: a LinearLayout root and one TextView
 * title. inflate creates the view detached, optionally adds it to a parent, and passes it to bind,
 * which requires the title child. With only one child to check, bind tests it directly instead of
 * using a labeled block.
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

/**
 * Binding for R.layout.list_drawer_header
 */
public final class ListDrawerHeaderBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView drawerHeaderTitle;

    /**
     * Private because instances come only from bind, which guarantees both arguments are non-null.
     */
    private ListDrawerHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView drawerHeaderTitle) {
        this.rootView = rootView;
        this.drawerHeaderTitle = drawerHeaderTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate view binding object for R.layout.list_drawer_header.
     */
    @NonNull
    public static ListDrawerHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflate view binding object for R.layout.list_drawer_header.
     */
    @NonNull
    public static ListDrawerHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With false here, the parent only provides layout params. A true attachToParent with a
        // null parent would fail at addView.
        View root = inflater.inflate(R.layout.list_drawer_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListDrawerHeaderBinding bind(@NonNull View rootView) {
        int id;
        // A null result means the root has no descendant with drawer_header_title. In that case id
        // is set only so the error can name the missing resource.
        TextView drawerHeaderTitle = ViewBindings.findChildViewById(rootView, R.id.drawer_header_title);
        if (drawerHeaderTitle == null) {
            id = R.id.drawer_header_title;
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // The cast requires the layout root to be a LinearLayout, otherwise ClassCastException is
        // thrown.
        return new ListDrawerHeaderBinding((LinearLayout) rootView, drawerHeaderTitle);
    }
}
