/*
 * Binds the channel_row layout, a LinearLayout row with a count text, a name text and four images
 * named expand, join, lock and more. bind checks those six ids below the root in a fixed order. It
 * stops at the first missing one with a NullPointerException that names it, and otherwise builds
 * the object through the private constructor. The title field is the root itself, so it and
 * getRoot() return the same view.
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

public final class ChannelRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView channelRowCount;

  @NonNull
  public final ImageView channelRowExpand;

  @NonNull
  public final ImageView channelRowJoin;

  @NonNull
  public final ImageView channelRowLock;

  @NonNull
  public final ImageView channelRowMore;

  @NonNull
  public final TextView channelRowName;

  /**
   * Not a separate child: bind assigns the root here, so this is the same object that getRoot()
   * returns.
   */
  @NonNull
  public final LinearLayout channelRowTitle;

  /**
   * Only bind calls this, once every child has been found, so no field is ever null.
   */
  private ChannelRowBinding(@NonNull LinearLayout rootView, @NonNull TextView channelRowCount,
      @NonNull ImageView channelRowExpand, @NonNull ImageView channelRowJoin,
      @NonNull ImageView channelRowLock, @NonNull ImageView channelRowMore,
      @NonNull TextView channelRowName, @NonNull LinearLayout channelRowTitle) {
    this.rootView = rootView;
    this.channelRowCount = channelRowCount;
    this.channelRowExpand = channelRowExpand;
    this.channelRowJoin = channelRowJoin;
    this.channelRowLock = channelRowLock;
    this.channelRowMore = channelRowMore;
    this.channelRowName = channelRowName;
    this.channelRowTitle = channelRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root suitable LayoutParams while
    // keeping the row itself, not parent, as the returned view.
    View root = inflater.inflate(R.layout.channel_row, parent, false);
    // If attachToParent is true while parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search, so after a break it holds the id of the first missing child,
    // and later children are not searched.
    missingId: {
      id = R.id.channel_row_count;
      TextView channelRowCount = ViewBindings.findChildViewById(rootView, id);
      if (channelRowCount == null) {
        break missingId;
      }

      id = R.id.channel_row_expand;
      ImageView channelRowExpand = ViewBindings.findChildViewById(rootView, id);
      if (channelRowExpand == null) {
        break missingId;
      }

      id = R.id.channel_row_join;
      ImageView channelRowJoin = ViewBindings.findChildViewById(rootView, id);
      if (channelRowJoin == null) {
        break missingId;
      }

      id = R.id.channel_row_lock;
      ImageView channelRowLock = ViewBindings.findChildViewById(rootView, id);
      if (channelRowLock == null) {
        break missingId;
      }

      id = R.id.channel_row_more;
      ImageView channelRowMore = ViewBindings.findChildViewById(rootView, id);
      if (channelRowMore == null) {
        break missingId;
      }

      id = R.id.channel_row_name;
      TextView channelRowName = ViewBindings.findChildViewById(rootView, id);
      if (channelRowName == null) {
        break missingId;
      }

      // Taken from the root without a lookup, since findChildViewById only searches below
      // rootView. A root that is not a LinearLayout fails this cast with a ClassCastException.
      LinearLayout channelRowTitle = (LinearLayout) rootView;

      return new ChannelRowBinding((LinearLayout) rootView, channelRowCount, channelRowExpand,
          channelRowJoin, channelRowLock, channelRowMore, channelRowName, channelRowTitle);
    }
    // For example, if channel_row_lock is absent, the search finds count, expand and join, then
    // breaks with id holding R.id.channel_row_lock. The message then ends with a resource name
    // ending in id/channel_row_lock.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
