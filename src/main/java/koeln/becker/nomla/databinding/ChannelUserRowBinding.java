/*
 * Holds typed references to the views of the channel user row layout. Both inflate methods end in
 * bind. bind looks up each child by id and either builds the instance or throws, naming the first
 * missing view. After that the fields are fixed and point into the tree that getRoot returns.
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

public final class ChannelUserRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView userRowMore;

  @NonNull
  public final TextView userRowName;

  @NonNull
  public final ImageView userRowTalkHighlight;

  /**
   * Not found by id: bind stores the root itself here, so this field and getRoot are the same
   * LinearLayout.
   */
  @NonNull
  public final LinearLayout userRowTitle;

  @NonNull
  public final TextView userRowVolume;

  private ChannelUserRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView userRowMore,
      @NonNull TextView userRowName, @NonNull ImageView userRowTalkHighlight,
      @NonNull LinearLayout userRowTitle, @NonNull TextView userRowVolume) {
    this.rootView = rootView;
    this.userRowMore = userRowMore;
    this.userRowName = userRowName;
    this.userRowTalkHighlight = userRowTalkHighlight;
    this.userRowTitle = userRowTitle;
    this.userRowVolume = userRowVolume;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelUserRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters during inflation. The view is added afterwards when
   * attachToParent is true, and that case needs a non-null parent.
   */
  @NonNull
  public static ChannelUserRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.channel_user_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelUserRowBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    // Checks run in field order and id keeps the last one tried. For example, with user_row_name
    // missing, the first check passes, the second breaks, and that name is reported.
    missingId: {
      id = R.id.user_row_more;
      ImageView userRowMore = ViewBindings.findChildViewById(rootView, id);
      if (userRowMore == null) {
        break missingId;
      }

      id = R.id.user_row_name;
      TextView userRowName = ViewBindings.findChildViewById(rootView, id);
      if (userRowName == null) {
        break missingId;
      }

      id = R.id.user_row_talk_highlight;
      ImageView userRowTalkHighlight = ViewBindings.findChildViewById(rootView, id);
      if (userRowTalkHighlight == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails here with a ClassCastException, before the volume
      // lookup runs.
      LinearLayout userRowTitle = (LinearLayout) rootView;

      id = R.id.user_row_volume;
      TextView userRowVolume = ViewBindings.findChildViewById(rootView, id);
      if (userRowVolume == null) {
        break missingId;
      }

      return new ChannelUserRowBinding((LinearLayout) rootView, userRowMore, userRowName,
          userRowTalkHighlight, userRowTitle, userRowVolume);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
