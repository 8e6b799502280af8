package koeln.becker.nomla.mumble;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int codec_warning_no_opus = 2131886282;
        public static int udp_warning_ping_timeout = 2131886888;
        public static int udp_warning_receive_failed = 2131886889;
        public static int udp_warning_restored = 2131886890;
        public static int udp_warning_send_failed = 2131886891;
        public static int udp_warning_thread_failed = 2131886892;
        public static int udp_warning_unavailable = 2131886893;
        public static int audio_route_refused = 2131886184;
        public static int bluetooth_sco_denied = 2131886196;
        public static int audio_max_bandwidth = 2131886180;
        public static int reconnect_gave_up = 2131886798;
        public static int no_session_user = 2131886725;
        public static int no_target_server = 2131886726;
        public static int action_not_connected = 2131886974;
    }
}
