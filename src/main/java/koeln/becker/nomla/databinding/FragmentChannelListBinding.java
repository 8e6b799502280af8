/*
 * Provides the one RecyclerView of the fragment_channel_list layout, under a LinearLayout root, as
 * a typed field. inflate inflates the layout and defers to bind. bind either returns a binding
 * with a non-null channelUsers or throws NullPointerException naming the missing id.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

public final class FragmentChannelListBinding implements ViewBinding {

    /**
     * Root view of the layout
     */
    @NonNull
    private final LinearLayout rootView;

    public final RecyclerView channelUsers;

    private FragmentChannelListBinding(@NonNull LinearLayout rootView, RecyclerView channelUsers) {
        this.rootView = rootView;
        this.channelUsers = channelUsers;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static FragmentChannelListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentChannelListBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflation with attach false keeps root equal to the layout's LinearLayout. Attachment is
        // then done by addView, which needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_channel_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentChannelListBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // This id resource is written in camel case, so the field name matches it directly,
            // and an error message would end in id/channelUsers.
            id = R.id.channelUsers;
            RecyclerView channelUsers = ViewBindings.findChildViewById(rootView, id);
            if (channelUsers == null) {
                break missingId;
            }

            // Throws ClassCastException if rootView is not a LinearLayout.
            return new FragmentChannelListBinding((LinearLayout) rootView, channelUsers);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
