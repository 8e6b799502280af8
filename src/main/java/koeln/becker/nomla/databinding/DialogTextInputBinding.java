/*
 * Binds the dialog_text_input layout, whose root is a FrameLayout, to two typed fields: a text
 * field and its TextInputLayout. inflate creates the view tree and passes its root to bind. bind
 * finds both views and throws if either is absent; otherwise it returns a binding whose fields
 * stay fixed for its lifetime.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import koeln.becker.nomla.R;

public final class DialogTextInputBinding implements ViewBinding {

    /**
     * Root view of the layout
     */
    @NonNull
    private final FrameLayout rootView;

    public final TextInputEditText  textInput;
    public final TextInputLayout textInputLayout;

    private DialogTextInputBinding(@NonNull FrameLayout rootView, TextInputEditText textInput, TextInputLayout textInputLayout) {
        this.rootView = rootView;
        this.textInput = textInput;
        this.textInputLayout = textInputLayout;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static DialogTextInputBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogTextInputBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout params here. Attaching is done separately by addView, so the
        // returned root is the layout's own view. parent must be non-null when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.dialog_text_input, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogTextInputBinding bind(@NonNull View rootView) {
        int id;
        // textInput is checked before textInputLayout, so if both are absent the error names
        // text_input.
        missingId: {
            id = R.id.text_input;
            TextInputEditText textInput = ViewBindings.findChildViewById(rootView, id);
            if (textInput == null) {
                break missingId;
            }

            id = R.id.text_input_layout;
            TextInputLayout textInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (textInputLayout == null) {
                break missingId;
            }

            // Throws ClassCastException if the root passed to bind is not a FrameLayout.
            return new DialogTextInputBinding((FrameLayout) rootView, textInput, textInputLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
