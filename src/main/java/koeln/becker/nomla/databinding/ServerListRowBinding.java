/*
 * Holds typed references to the views of one server list row, whose root is a CardView. inflate
 * builds the row from the server_list_row layout without attaching it, adds it to the parent only
 * on request, and passes it to bind. bind looks up each required child by id in a fixed order and
 * throws a NullPointerException naming the first id it cannot find. Otherwise it fills the private
 * constructor, so each public field is set once, is never null and never changes, and callers need
 * no further findViewById calls.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

public final class ServerListRowBinding implements ViewBinding {
  /**
   * The inflated row itself, returned by getRoot already typed as CardView.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final LinearLayout serverCard;

  @NonNull
  public final TextView serverRowAddress;

  @NonNull
  public final RelativeLayout serverRowInfo;

  @NonNull
  public final TextView serverRowLatency;

  @NonNull
  public final TextView serverRowLocation;

  @NonNull
  public final LinearLayout serverRowLocationLine;

  @NonNull
  public final ImageView serverRowMore;

  @NonNull
  public final TextView serverRowName;

  @NonNull
  public final ProgressBar serverRowPingProgress;

  @NonNull
  public final TextView serverRowUser;

  @NonNull
  public final LinearLayout serverRowUserLine;

  @NonNull
  public final TextView serverRowUsercount;

  @NonNull
  public final TextView serverRowVersionStatus;

  /**
   * Private, so instances come only from bind, after every argument has been found.
   */
  private ServerListRowBinding(@NonNull CardView rootView, @NonNull LinearLayout serverCard,
      @NonNull TextView serverRowAddress, @NonNull RelativeLayout serverRowInfo,
      @NonNull TextView serverRowLatency, @NonNull TextView serverRowLocation,
      @NonNull LinearLayout serverRowLocationLine, @NonNull ImageView serverRowMore,
      @NonNull TextView serverRowName, @NonNull ProgressBar serverRowPingProgress,
      @NonNull TextView serverRowUser, @NonNull LinearLayout serverRowUserLine,
      @NonNull TextView serverRowUsercount, @NonNull TextView serverRowVersionStatus) {
    this.rootView = rootView;
    this.serverCard = serverCard;
    this.serverRowAddress = serverRowAddress;
    this.serverRowInfo = serverRowInfo;
    this.serverRowLatency = serverRowLatency;
    this.serverRowLocation = serverRowLocation;
    this.serverRowLocationLine = serverRowLocationLine;
    this.serverRowMore = serverRowMore;
    this.serverRowName = serverRowName;
    this.serverRowPingProgress = serverRowPingProgress;
    this.serverRowUser = serverRowUser;
    this.serverRowUserLine = serverRowUserLine;
    this.serverRowUsercount = serverRowUsercount;
    this.serverRowVersionStatus = serverRowVersionStatus;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflater has no parent to build layout params for, so the root's layout
   * attributes go unresolved until the view is added somewhere.
   */
  @NonNull
  public static ServerListRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ServerListRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false still lets the inflater create layout params for
    // that parent, while attaching stays under the caller's control.
    View root = inflater.inflate(R.layout.server_list_row, parent, false);
    // A true flag with a null parent throws here, so callers must supply a parent whenever they
    // ask for attachment.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ServerListRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is assigned before each lookup, so at any break it still holds the failing id. For
    // example, if server_row_latency is absent, the block exits with id equal to
    // R.id.server_row_latency, and the views after it are never looked up. If several views are
    // missing, only the first in this order is reported.
    missingId: {
      id = R.id.server_card;
      // A null result means no matching child was found; that is the only missing-view signal the
      // block checks.
      LinearLayout serverCard = ViewBindings.findChildViewById(rootView, id);
      if (serverCard == null) {
        break missingId;
      }

      id = R.id.server_row_address;
      TextView serverRowAddress = ViewBindings.findChildViewById(rootView, id);
      if (serverRowAddress == null) {
        break missingId;
      }

      id = R.id.server_row_info;
      RelativeLayout serverRowInfo = ViewBindings.findChildViewById(rootView, id);
      if (serverRowInfo == null) {
        break missingId;
      }

      id = R.id.server_row_latency;
      TextView serverRowLatency = ViewBindings.findChildViewById(rootView, id);
      if (serverRowLatency == null) {
        break missingId;
      }

      id = R.id.server_row_location;
      TextView serverRowLocation = ViewBindings.findChildViewById(rootView, id);
      if (serverRowLocation == null) {
        break missingId;
      }

      id = R.id.server_row_location_line;
      LinearLayout serverRowLocationLine = ViewBindings.findChildViewById(rootView, id);
      if (serverRowLocationLine == null) {
        break missingId;
      }

      id = R.id.server_row_more;
      ImageView serverRowMore = ViewBindings.findChildViewById(rootView, id);
      if (serverRowMore == null) {
        break missingId;
      }

      id = R.id.server_row_name;
      TextView serverRowName = ViewBindings.findChildViewById(rootView, id);
      if (serverRowName == null) {
        break missingId;
      }

      id = R.id.server_row_ping_progress;
      ProgressBar serverRowPingProgress = ViewBindings.findChildViewById(rootView, id);
      if (serverRowPingProgress == null) {
        break missingId;
      }

      id = R.id.server_row_user;
      TextView serverRowUser = ViewBindings.findChildViewById(rootView, id);
      if (serverRowUser == null) {
        break missingId;
      }

      id = R.id.server_row_user_line;
      LinearLayout serverRowUserLine = ViewBindings.findChildViewById(rootView, id);
      if (serverRowUserLine == null) {
        break missingId;
      }

      id = R.id.server_row_usercount;
      TextView serverRowUsercount = ViewBindings.findChildViewById(rootView, id);
      if (serverRowUsercount == null) {
        break missingId;
      }

      id = R.id.server_row_version_status;
      TextView serverRowVersionStatus = ViewBindings.findChildViewById(rootView, id);
      if (serverRowVersionStatus == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned views. The cast throws ClassCastException
      // if the layout root is not a CardView.
      return new ServerListRowBinding((CardView) rootView, serverCard, serverRowAddress,
          serverRowInfo, serverRowLatency, serverRowLocation, serverRowLocationLine, serverRowMore,
          serverRowName, serverRowPingProgress, serverRowUser, serverRowUserLine, serverRowUsercount,
          serverRowVersionStatus);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here makes a layout that lacks a required view break at bind time rather than at a
    // later field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
