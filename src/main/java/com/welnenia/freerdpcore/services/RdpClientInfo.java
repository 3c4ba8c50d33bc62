/*
 * Builds an RDP client name from the device model.
 */
package com.welnenia.freerdpcore.services;

import android.content.Context;
import android.os.Build;

public final class RdpClientInfo {
    private RdpClientInfo() {
    }

    public static String getClientName(Context context) {
        String model = null;
        try {
            model = Build.MODEL;
        } catch (Throwable ignored) {
        }

        String base = (model == null || model.trim().isEmpty()) ? "LY-CloudPC" : model;
        // Drops all but ASCII letters, digits, dot, underscore and hyphen, so "Pixel 7 Pro"
        // becomes "Pixel7Pro"; if nothing remains, the default is used.
        String sanitized = base.replaceAll("[^A-Za-z0-9._-]", "");
        return sanitized.isEmpty() ? "LY-CloudPC" : sanitized;
    }
}
