/*
 * Holds typed references to the list_drawer_item layout: a LinearLayout root with an ImageView
 * icon and a TextView title. The inflate overloads inflate the layout detached, optionally add it
 * to a parent, and pass it to bind. bind looks up the icon and then the title, and throws naming
 * whichever is missing first. Callers set the icon and title through the public fields and attach
 * getRoot.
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
 * Binding for R.layout.list_drawer_item
 */
public final class ListDrawerItemBinding implements ViewBinding {
    /**
     * Private; getRoot returns it typed as LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final ImageView drawerItemIcon;
    @NonNull
    public final TextView drawerItemTitle;

    private ListDrawerItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView drawerItemIcon,
            @NonNull TextView drawerItemTitle) {
        this.rootView = rootView;
        this.drawerItemIcon = drawerItemIcon;
        this.drawerItemTitle = drawerItemTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate view binding object for R.layout.list_drawer_item.
     */
    @NonNull
    public static ListDrawerItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflate view binding object for R.layout.list_drawer_item.
     */
    @NonNull
    public static ListDrawerItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment is left to addView below. That path requires a non-null parent when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.list_drawer_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListDrawerItemBinding bind(@NonNull View rootView) {
        int id;
        // id tracks the ID being looked up so the block can be left with break, and the code after
        // it reports exactly that ID. If drawer_item_icon is missing, the title is never looked
        // up.
        missingId: {
            id = R.id.drawer_item_icon;
            ImageView drawerItemIcon = ViewBindings.findChildViewById(rootView, id);
            if (drawerItemIcon == null) {
                break missingId;
            }

            id = R.id.drawer_item_title;
            TextView drawerItemTitle = ViewBindings.findChildViewById(rootView, id);
            if (drawerItemTitle == null) {
                break missingId;
            }

            // Reached only when both children exist. The cast requires a LinearLayout root.
            return new ListDrawerItemBinding((LinearLayout) rootView, drawerItemIcon, drawerItemTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
