/*
 * Holds typed references to the views of the dialog_server_edit layout, so callers need no
 * findViewById lookups or casts. Both inflate overloads end in bind, and bind can also take a root
 * that was inflated elsewhere. bind looks up all ten views and builds the instance through the
 * private constructor. The fields are final and set once, so a binding describes only the view
 * tree it was bound to. If that tree is inflated again, a new binding is needed. getRoot returns
 * the NestedScrollView at the top of the layout.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import koeln.becker.nomla.R;

public final class DialogServerEditBinding implements ViewBinding {

    /**
     * Root view of the layout
     */
    @NonNull
    private final NestedScrollView rootView;

    /**
     * Each edit field has a TextInputLayout with a matching name. None of the ten fields is
     * annotated, but bind guarantees that all of them are non-null.
     */
    public final TextInputEditText  serverEditHost;
    public final TextInputLayout    serverEditHostLayout;
    public final TextInputEditText  serverEditName;
    public final TextInputLayout    serverEditNameLayout;
    public final TextInputEditText  serverEditPassword;
    public final TextInputLayout    serverEditPasswordLayout;
    public final TextInputEditText  serverEditPort;
    public final TextInputLayout    serverEditPortLayout;
    public final TextInputEditText  serverEditUsername;
    public final TextInputLayout    serverEditUsernameLayout;

    /**
     * Private, so instances come only from bind, which has already null-checked every view.
     */
    private DialogServerEditBinding(@NonNull NestedScrollView rootView, TextInputEditText serverEditHost, TextInputLayout serverEditHostLayout, TextInputEditText serverEditName, TextInputLayout serverEditNameLayout, TextInputEditText serverEditPassword, TextInputLayout serverEditPasswordLayout, TextInputEditText serverEditPort, TextInputLayout serverEditPortLayout, TextInputEditText serverEditUsername, TextInputLayout serverEditUsernameLayout) {
        this.rootView = rootView;
        this.serverEditHost = serverEditHost;
        this.serverEditHostLayout = serverEditHostLayout;
        this.serverEditName = serverEditName;
        this.serverEditNameLayout = serverEditNameLayout;
        this.serverEditPassword = serverEditPassword;
        this.serverEditPasswordLayout = serverEditPasswordLayout;
        this.serverEditPort = serverEditPort;
        this.serverEditPortLayout = serverEditPortLayout;
        this.serverEditUsername = serverEditUsername;
        this.serverEditUsernameLayout = serverEditUsernameLayout;
    }

    @NonNull
    @Override
    public NestedScrollView getRoot() {
        return this.rootView;
    }

    @NonNull
    public static DialogServerEditBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflating without a parent means the root's layout attributes are not resolved against
        // any container, and the root is not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogServerEditBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflation always runs with attach false and the view is added afterwards. This way the
        // inflater returns the layout's own root rather than parent, and bind gets the right view.
        // A non-null parent still supplies layout params for the root.
        View root = inflater.inflate(R.layout.dialog_server_edit, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true, or this call throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogServerEditBinding bind(@NonNull View rootView) {
        // id is set before each lookup, so after a break out of the labeled block it still names
        // the view that was not found.
        int id;
        // The labeled block is the single failure exit: any null lookup breaks to the throw below.
        // The return is reached only when all ten views exist. Lookups run in a fixed order, so
        // the first absent view is the one reported.
        missingId: {
            id = R.id.server_edit_host;
            TextInputEditText serverEditHost = ViewBindings.findChildViewById(rootView, id);
            if (serverEditHost == null) {
                break missingId;
            }

            id = R.id.server_edit_host_layout;
            TextInputLayout serverEditHostLayout = ViewBindings.findChildViewById(rootView, id);
            if (serverEditHostLayout == null) {
                break missingId;
            }

            id = R.id.server_edit_name;
            TextInputEditText serverEditName = ViewBindings.findChildViewById(rootView, id);
            if (serverEditName == null) {
                break missingId;
            }

            id = R.id.server_edit_name_layout;
            TextInputLayout serverEditNameLayout = ViewBindings.findChildViewById(rootView, id);
            if (serverEditNameLayout == null) {
                break missingId;
            }

            id = R.id.server_edit_password;
            TextInputEditText serverEditPassword = ViewBindings.findChildViewById(rootView, id);
            if (serverEditPassword == null) {
                break missingId;
            }

            id = R.id.server_edit_password_layout;
            TextInputLayout serverEditPasswordLayout = ViewBindings.findChildViewById(rootView, id);
            if (serverEditPasswordLayout == null) {
                break missingId;
            }

            id = R.id.server_edit_port;
            TextInputEditText serverEditPort = ViewBindings.findChildViewById(rootView, id);
            if (serverEditPort == null) {
                break missingId;
            }

            id = R.id.server_edit_port_layout;
            TextInputLayout serverEditPortLayout = ViewBindings.findChildViewById(rootView, id);
            if (serverEditPortLayout == null) {
                break missingId;
            }

            id = R.id.server_edit_username;
            TextInputEditText serverEditUsername = ViewBindings.findChildViewById(rootView, id);
            if (serverEditUsername == null) {
                break missingId;
            }

            id = R.id.server_edit_username_layout;
            TextInputLayout serverEditUsernameLayout = ViewBindings.findChildViewById(rootView, id);
            if (serverEditUsernameLayout == null) {
                break missingId;
            }

            // Throws ClassCastException if rootView is not a NestedScrollView, for example when
            // bind is given the root of a different layout.
            return new DialogServerEditBinding((NestedScrollView) rootView, serverEditHost, serverEditHostLayout, serverEditName, serverEditNameLayout, serverEditPassword, serverEditPasswordLayout, serverEditPort, serverEditPortLayout, serverEditUsername, serverEditUsernameLayout);
        }
        // getResourceName turns the numeric id into a readable name. If only server_edit_port is
        // absent, the message ends in <package>:id/server_edit_port.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
