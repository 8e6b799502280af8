/*
 * Holds typed references to the views of the fragment_server_info layout: a ScrollView root and
 * eight TextViews. Both inflate overloads inflate that layout and pass its root to bind. bind
 * looks up each TextView by id and either throws, naming the first one that is absent, or calls
 * the private constructor with all of them. That constructor is the only way to get an instance,
 * and bind reaches it only after every lookup succeeded, so no public field is null on a returned
 * instance.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

public final class FragmentServerInfoBinding implements ViewBinding {
  /**
   * Private and returned by getRoot, whose return type is narrowed from View to ScrollView so
   * callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView serverInfoCodec;

  @NonNull
  public final TextView serverInfoCurrentBandwidth;

  @NonNull
  public final TextView serverInfoHost;

  @NonNull
  public final TextView serverInfoMaxBandwidth;

  @NonNull
  public final TextView serverInfoOsVersion;

  @NonNull
  public final TextView serverInfoProtocol;

  @NonNull
  public final TextView serverInfoTcpLatency;

  @NonNull
  public final TextView serverInfoUdpLatency;

  private FragmentServerInfoBinding(@NonNull ScrollView rootView,
      @NonNull TextView serverInfoCodec, @NonNull TextView serverInfoCurrentBandwidth,
      @NonNull TextView serverInfoHost, @NonNull TextView serverInfoMaxBandwidth,
      @NonNull TextView serverInfoOsVersion, @NonNull TextView serverInfoProtocol,
      @NonNull TextView serverInfoTcpLatency, @NonNull TextView serverInfoUdpLatency) {
    this.rootView = rootView;
    this.serverInfoCodec = serverInfoCodec;
    this.serverInfoCurrentBandwidth = serverInfoCurrentBandwidth;
    this.serverInfoHost = serverInfoHost;
    this.serverInfoMaxBandwidth = serverInfoMaxBandwidth;
    this.serverInfoOsVersion = serverInfoOsVersion;
    this.serverInfoProtocol = serverInfoProtocol;
    this.serverInfoTcpLatency = serverInfoTcpLatency;
    this.serverInfoUdpLatency = serverInfoUdpLatency;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentServerInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the view hierarchy detached: no parent is given and nothing is added anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentServerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true, because passing true would make
    // inflate return the parent rather than the layout root that bind needs; here the parent only
    // supplies layout params, and the add happens below.
    View root = inflater.inflate(R.layout.fragment_server_info, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentServerInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup leaves this block by a break, and id still holds the id just tried, so
    // the code after the block names the absent view. Lookups run in alphabetical order of id, so
    // if host and protocol were both missing, only host would be reported.
    missingId: {
      id = R.id.server_info_codec;
      TextView serverInfoCodec = ViewBindings.findChildViewById(rootView, id);
      if (serverInfoCodec == null) {
        break missingId;
      }

      id = R.id.server_info_current_bandwidth;
      TextView serverInfoCurrentBandwidth = ViewBindings.findChildViewById(rootView, id);
      if (serverInfoCurrentBandwidth == null) {
        break missingId;
      }

      id = R.id.server_info_host;
      TextView serverInfoHost = ViewBindings.findChildViewById(rootView, id);
      if (serverInfoHost == null) {
        break missingId;
      }

      id = R.id.server_info_max_bandwidth;
      TextView serverInfoMaxBandwidth = ViewBindings.findChildViewById(rootView, id);
      if (serverInfoMaxBandwidth == null) {
        break missingId;
      }

      id = R.id.server_info_os_version;
      TextView serverInfoOsVersion = ViewBindings.findChildViewById(rootView, id);
      if (serverInfoOsVersion == null) {
        break missingId;
      }

      id = R.id.server_info_protocol;
      TextView serverInfoProtocol = ViewBindings.findChildViewById(rootView, id);
      if (serverInfoProtocol == null) {
        break missingId;
      }

      id = R.id.server_info_tcp_latency;
      TextView serverInfoTcpLatency = ViewBindings.findChildViewById(rootView, id);
      if (serverInfoTcpLatency == null) {
        break missingId;
      }

      id = R.id.server_info_udp_latency;
      TextView serverInfoUdpLatency = ViewBindings.findChildViewById(rootView, id);
      if (serverInfoUdpLatency == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view passed to bind is not a ScrollView.
      return new FragmentServerInfoBinding((ScrollView) rootView, serverInfoCodec,
          serverInfoCurrentBandwidth, serverInfoHost, serverInfoMaxBandwidth, serverInfoOsVersion,
          serverInfoProtocol, serverInfoTcpLatency, serverInfoUdpLatency);
    }
    // getResourceName turns the numeric id into its readable package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
