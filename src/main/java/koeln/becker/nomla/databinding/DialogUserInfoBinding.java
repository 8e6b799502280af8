/*
 * Gives typed access to the single TextView of the dialog_user_info layout, whose root is a
 * ScrollView. Both inflate overloads end in bind. bind throws NullPointerException naming
 * user_info_text when that view cannot be found under the root. Otherwise it wraps the root and
 * the text view in a new instance.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

public final class DialogUserInfoBinding implements ViewBinding {

    /**
     * Root view of the layout
     */
    @NonNull
    private final ScrollView rootView;

    public final TextView userInfoText;

    private DialogUserInfoBinding(@NonNull ScrollView rootView, TextView userInfoText) {
        this.rootView = rootView;
        this.userInfoText = userInfoText;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return this.rootView;
    }

    @NonNull
    public static DialogUserInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogUserInfoBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attachment happens by addView after inflation rather than inside the inflater, which
        // keeps root equal to the layout's ScrollView. With attachToParent true, parent must not
        // be null.
        View root = inflater.inflate(R.layout.dialog_user_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogUserInfoBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.user_info_text;
            TextView userInfoText = ViewBindings.findChildViewById(rootView, id);
            if (userInfoText == null) {
                break missingId;
            }

            // rootView must be a ScrollView; any other root type makes this cast throw
            // ClassCastException.
            return new DialogUserInfoBinding((ScrollView) rootView, userInfoText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
