/*
 * Holds typed references to the views of the list_chat_item layout: a CardView root, a
 * LinearLayout box and three TextViews for target, text and time. Both inflate overloads inflate
 * the layout without letting the inflater attach it, add the root to the parent only when asked,
 * and then pass the root to bind. bind looks up each child by ID, fails with a
 * NullPointerException naming the first missing ID, and otherwise builds the binding. Callers fill
 * the public fields and use getRoot to place the card.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

/**
 * Binding for R.layout.list_chat_item
 */
public final class ListChatItemBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which returns it as a CardView rather than a
     * plain View.
     */
    @NonNull
    private final CardView rootView;
    @NonNull
    public final LinearLayout listChatItemBox;
    @NonNull
    public final TextView listChatItemTarget;
    @NonNull
    public final TextView listChatItemText;
    @NonNull
    public final TextView listChatItemTime;

    private ListChatItemBinding(@NonNull CardView rootView, @NonNull LinearLayout listChatItemBox,
            @NonNull TextView listChatItemTarget, @NonNull TextView listChatItemText,
            @NonNull TextView listChatItemTime) {
        this.rootView = rootView;
        this.listChatItemBox = listChatItemBox;
        this.listChatItemTarget = listChatItemTarget;
        this.listChatItemText = listChatItemText;
        this.listChatItemTime = listChatItemTime;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    /**
     * Inflate view binding object for R.layout.list_chat_item.
     */
    @NonNull
    public static ListChatItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attachment, so the inflated root has no parent and
        // no parent-supplied layout params.
        return inflate(inflater, null, false);
    }

    /**
     * Inflate view binding object for R.layout.list_chat_item.
     */
    @NonNull
    public static ListChatItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false lets the parent supply layout params without attaching the view, so
        // attachment happens only through addView below. When attachToParent is true, parent must
        // therefore be non-null.
        View root = inflater.inflate(R.layout.list_chat_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListChatItemBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets each failed lookup jump out while id still holds the ID that was
        // not found. The code after the block turns that ID into a name for the error. For
        // example, if list_chat_item_text is absent, box and target are found, id becomes
        // list_chat_item_text, and the exception names that resource.
        missingId: {
            id = R.id.list_chat_item_box;
            LinearLayout listChatItemBox = ViewBindings.findChildViewById(rootView, id);
            if (listChatItemBox == null) {
                break missingId;
            }

            id = R.id.list_chat_item_target;
            TextView listChatItemTarget = ViewBindings.findChildViewById(rootView, id);
            if (listChatItemTarget == null) {
                break missingId;
            }

            id = R.id.list_chat_item_text;
            TextView listChatItemText = ViewBindings.findChildViewById(rootView, id);
            if (listChatItemText == null) {
                break missingId;
            }

            id = R.id.list_chat_item_time;
            TextView listChatItemTime = ViewBindings.findChildViewById(rootView, id);
            if (listChatItemTime == null) {
                break missingId;
            }

            // Reached only after all four children were found. The cast requires the root to be a
            // CardView; any other root type throws ClassCastException here.
            return new ListChatItemBinding((CardView) rootView, listChatItemBox, listChatItemTarget,
                    listChatItemText, listChatItemTime);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
