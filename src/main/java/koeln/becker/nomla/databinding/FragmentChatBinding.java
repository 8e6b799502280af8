/*
 * Binds the views of the fragment_chat layout to typed final fields so callers can reach them
 * without repeated lookups. Either inflate overload creates the layout and hands its root to bind.
 * bind looks up the five required children in a fixed order and throws on the first one that is
 * absent. getRoot then returns the LinearLayout root that bind received.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

public final class FragmentChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar chatImageProgress;

  @NonNull
  public final ImageButton chatImageSend;

  @NonNull
  public final RecyclerView chatList;

  @NonNull
  public final EditText chatTextEdit;

  @NonNull
  public final ImageButton chatTextSend;

  /**
   * Private so that instances only come from bind, which has already checked every argument for
   * null.
   */
  private FragmentChatBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar chatImageProgress, @NonNull ImageButton chatImageSend,
      @NonNull RecyclerView chatList, @NonNull EditText chatTextEdit,
      @NonNull ImageButton chatTextSend) {
    this.rootView = rootView;
    this.chatImageProgress = chatImageProgress;
    this.chatImageSend = chatImageSend;
    this.chatList = chatList;
    this.chatTextEdit = chatTextEdit;
    this.chatTextSend = chatTextSend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while always using false lets the inflater give the root layout params from
    // the parent without attaching it. Attachment happens below instead, so when attachToParent is
    // true a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is reassigned before each lookup so that, on a break, it holds the first missing id.
      // For example, if chat_image_progress is found but chatImageSend is not, the message names
      // chatImageSend.
      id = R.id.chat_image_progress;
      ProgressBar chatImageProgress = ViewBindings.findChildViewById(rootView, id);
      if (chatImageProgress == null) {
        break missingId;
      }

      id = R.id.chatImageSend;
      ImageButton chatImageSend = ViewBindings.findChildViewById(rootView, id);
      if (chatImageSend == null) {
        break missingId;
      }

      id = R.id.chat_list;
      RecyclerView chatList = ViewBindings.findChildViewById(rootView, id);
      if (chatList == null) {
        break missingId;
      }

      id = R.id.chatTextEdit;
      EditText chatTextEdit = ViewBindings.findChildViewById(rootView, id);
      if (chatTextEdit == null) {
        break missingId;
      }

      id = R.id.chatTextSend;
      ImageButton chatTextSend = ViewBindings.findChildViewById(rootView, id);
      if (chatTextSend == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new FragmentChatBinding((LinearLayout) rootView, chatImageProgress, chatImageSend,
          chatList, chatTextEdit, chatTextSend);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
