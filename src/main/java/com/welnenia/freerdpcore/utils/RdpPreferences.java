/*
 * Reads RDP mouse settings from one private SharedPreferences file; both flags are off unless
 * stored.
 */
package com.welnenia.freerdpcore.utils;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class RdpPreferences {
    public static SharedPreferences prefs(Context context) {
        // Goes through the application context, so every caller gets the same named file whatever
        // context it passes.
        return context.getApplicationContext()
                .getSharedPreferences("ly_cloudpc_settings", Context.MODE_PRIVATE);
    }

    public static boolean getSwapMouseButtons(Context context) {
        return prefs(context).getBoolean("rdp_swap_mouse", false);
    }

    public static boolean getInvertScrolling(Context context) {
        return prefs(context).getBoolean("rdp_invert_scroll", false);
    }
}
