/*
 * Wraps the fragment_channel_edit layout, whose root is a LinearLayout, in typed final fields for
 * three EditText views and a CheckBox. inflate builds the tree and hands it to bind. bind can also
 * be used directly on a tree that was inflated elsewhere. bind requires all four views and throws
 * NullPointerException naming the first one it cannot find, in the order the lookups run.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

public final class FragmentChannelEditBinding implements ViewBinding {

    /**
     * Root view of the layout
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * All four are non-null once bind returns, even though they carry no annotation.
     */
    public final EditText channelEditDescription;
    public final EditText channelEditName;
    public final EditText channelEditPosition;
    public final CheckBox channelEditTemporary;

    /**
     * Private, so the only way to get an instance is through bind after its null checks.
     */
    private FragmentChannelEditBinding(@NonNull LinearLayout rootView, EditText channelEditDescription, EditText channelEditName, EditText channelEditPosition, CheckBox channelEditTemporary) {
        this.rootView = rootView;
        this.channelEditDescription = channelEditDescription;
        this.channelEditName = channelEditName;
        this.channelEditPosition = channelEditPosition;
        this.channelEditTemporary = channelEditTemporary;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static FragmentChannelEditBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentChannelEditBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches; addView does that afterwards when requested. This keeps
        // root equal to the layout's LinearLayout while still using parent for layout params.
        // parent must be non-null if attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_channel_edit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentChannelEditBinding bind(@NonNull View rootView) {
        int id;
        // Views are checked in the order description, name, position, temporary. If both name and
        // position are absent, the error names channel_edit_name.
        missingId: {
            id = R.id.channel_edit_description;
            EditText channelEditDescription = ViewBindings.findChildViewById(rootView, id);
            if (channelEditDescription == null) {
                break missingId;
            }

            id = R.id.channel_edit_name;
            EditText channelEditName = ViewBindings.findChildViewById(rootView, id);
            if (channelEditName == null) {
                break missingId;
            }

            id = R.id.channel_edit_position;
            EditText channelEditPosition = ViewBindings.findChildViewById(rootView, id);
            if (channelEditPosition == null) {
                break missingId;
            }

            id = R.id.channel_edit_temporary;
            CheckBox channelEditTemporary = ViewBindings.findChildViewById(rootView, id);
            if (channelEditTemporary == null) {
                break missingId;
            }

            // Throws ClassCastException if the root handed to bind is not a LinearLayout.
            return new FragmentChannelEditBinding((LinearLayout) rootView, channelEditDescription, channelEditName, channelEditPosition, channelEditTemporary);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
