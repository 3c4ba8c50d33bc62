package com.ly.cloudpc;

/**
 * Each field holds an integer string resource ID, and the values rise by one in declaration order.
 */
public abstract class R$string {
    /**
     * The fields are not final, so callers read the current value at run time rather than a copy
     * compiled in.
     */
    public static int rdp_alpha_broken = 2131230797;
    public static int rdp_blank_password_hint = 2131230798;
    public static int rdp_connected_waiting = 2131230799;
    public static int rdp_connecting = 2131230800;
    public static int rdp_disconnecting = 2131230801;
    public static int rdp_fail_dns = 2131230802;
    public static int rdp_fail_network = 2131230803;
    public static int rdp_fail_params = 2131230804;
    public static int rdp_fail_port = 2131230805;
    public static int rdp_fail_start = 2131230806;
    public static int rdp_frame = 2131230807;
    public static int rdp_frame_diag = 2131230808;
    public static int rdp_gestures = 2131230809;
    public static int rdp_handshaking = 2131230810;
    public static int rdp_no_frame = 2131230811;
    public static int rdp_occupancy_lost = 2131230812;
    public static int rdp_probing = 2131230813;
    public static int rdp_retrying = 2131230814;
    public static int rdp_tap_to_return = 2131230815;
}
