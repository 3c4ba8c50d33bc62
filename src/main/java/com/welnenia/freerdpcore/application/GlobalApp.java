/*
 * Process-wide static state: the application context set by initialize, and a concurrent map from
 * instance id to SessionState shared by the session methods.
 */
package com.welnenia.freerdpcore.application;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GlobalApp {
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;
    public static boolean ConnectedTo3G = false;
    private static final Map<Long, SessionState> SESSIONS = new ConcurrentHashMap<>();

    private GlobalApp() {
    }

    public static void initialize(Context context) {
        if (context != null) {
            // Keeps the application context, not the one passed; a null argument leaves any
            // earlier context unchanged.
            sContext = context.getApplicationContext();
        }
    }
    public static Context getContext() {
        return sContext;
    }

    public static void addSession(SessionState session) {
        // Keyed by the session's own instance id, so adding another session with that id replaces
        // it.
        SESSIONS.put(session.getInstance(), session);
    }

    public static void removeSession(long instance) {
        SESSIONS.remove(instance);
    }

    public static SessionState getSession(long instance) {
        return SESSIONS.get(instance);
    }
}
