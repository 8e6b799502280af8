/*
 * Holds typed references to the views of the list_chat_item_image layout: a CardView root, a
 * LinearLayout box, an ImageView, a status TextView, and TextViews for target, text before, text
 * after and time. The inflate overloads inflate the layout detached, optionally add it to a
 * parent, and pass the root to bind. bind resolves all seven children by ID and throws on the
 * first one it cannot find. Callers then work with the public fields, for example to show text
 * around the image, and place the card through getRoot.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

/**
 * Binding for R.layout.list_chat_item_image
 */
public final class ListChatItemImageBinding implements ViewBinding {
    /**
     * Private root, returned by getRoot as a CardView so callers can add it to a list or
     * container.
     */
    @NonNull
    private final CardView rootView;
    @NonNull
    public final LinearLayout listChatItemBox;
    @NonNull
    public final ImageView listChatItemImage;
    @NonNull
    public final TextView listChatItemImageStatus;
    @NonNull
    public final TextView listChatItemTarget;
    @NonNull
    public final TextView listChatItemTextAfter;
    @NonNull
    public final TextView listChatItemTextBefore;
    @NonNull
    public final TextView listChatItemTime;

    private ListChatItemImageBinding(@NonNull CardView rootView, @NonNull LinearLayout listChatItemBox,
            @NonNull ImageView listChatItemImage, @NonNull TextView listChatItemImageStatus,
            @NonNull TextView listChatItemTarget, @NonNull TextView listChatItemTextAfter,
            @NonNull TextView listChatItemTextBefore, @NonNull TextView listChatItemTime) {
        this.rootView = rootView;
        this.listChatItemBox = listChatItemBox;
        this.listChatItemImage = listChatItemImage;
        this.listChatItemImageStatus = listChatItemImageStatus;
        this.listChatItemTarget = listChatItemTarget;
        this.listChatItemTextAfter = listChatItemTextAfter;
        this.listChatItemTextBefore = listChatItemTextBefore;
        this.listChatItemTime = listChatItemTime;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    /**
     * Inflate view binding object for R.layout.list_chat_item_image.
     */
    @NonNull
    public static ListChatItemImageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflate view binding object for R.layout.list_chat_item_image.
     */
    @NonNull
    public static ListChatItemImageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater does not attach the view, because false is passed; the parent only supplies
        // layout params. Attachment happens solely through addView, which needs a non-null parent
        // whenever attachToParent is true.
        View root = inflater.inflate(R.layout.list_chat_item_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListChatItemImageBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in a fixed order: box, image, image_status, target, text_after, text_before,
        // time. The first missing one is reported even if later ones are also absent. For example,
        // if both list_chat_item_image and list_chat_item_time are missing, id still holds
        // list_chat_item_image when the loop breaks out, so only that name appears in the
        // exception.
        missingId: {
            id = R.id.list_chat_item_box;
            LinearLayout listChatItemBox = ViewBindings.findChildViewById(rootView, id);
            if (listChatItemBox == null) {
                break missingId;
            }

            id = R.id.list_chat_item_image;
            // findChildViewById returns a generic View subtype, so a view with this ID that is not
            // an ImageView fails with ClassCastException at this assignment rather than yielding
            // null.
            ImageView listChatItemImage = ViewBindings.findChildViewById(rootView, id);
            if (listChatItemImage == null) {
                break missingId;
            }

            id = R.id.list_chat_item_image_status;
            TextView listChatItemImageStatus = ViewBindings.findChildViewById(rootView, id);
            if (listChatItemImageStatus == null) {
                break missingId;
            }

            id = R.id.list_chat_item_target;
            TextView listChatItemTarget = ViewBindings.findChildViewById(rootView, id);
            if (listChatItemTarget == null) {
                break missingId;
            }

            id = R.id.list_chat_item_text_after;
            TextView listChatItemTextAfter = ViewBindings.findChildViewById(rootView, id);
            if (listChatItemTextAfter == null) {
                break missingId;
            }

            id = R.id.list_chat_item_text_before;
            TextView listChatItemTextBefore = ViewBindings.findChildViewById(rootView, id);
            if (listChatItemTextBefore == null) {
                break missingId;
            }

            id = R.id.list_chat_item_time;
            TextView listChatItemTime = ViewBindings.findChildViewById(rootView, id);
            if (listChatItemTime == null) {
                break missingId;
            }

            // Reached only after all seven lookups succeed. The cast demands a CardView root; any
            // other root type throws ClassCastException.
            return new ListChatItemImageBinding((CardView) rootView, listChatItemBox, listChatItemImage,
                    listChatItemImageStatus, listChatItemTarget, listChatItemTextAfter, listChatItemTextBefore,
                    listChatItemTime);
        }
        // Resolves the integer ID of the failed lookup to its resource name so the exception
        // message identifies which view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
