/*
 * STAND-IN for the native WelneNia RDP library (protocol client + renderer), which can't be had here.
 * It is plain but real: connect() parses the client's command-line arguments and opens TCP to host:port,
 * reporting a real failure (DNS, refused, timeout) or a ready session; the session serves one blank
 * frame of the asked size and ends when the peer closes the connection. Key, unicode and mouse input
 * is taken and written to the session log, which keeps the library's own wording (ERRCONNECT_* codes).
 * No RDP protocol is spoken. Compiled with the main code:
 * the pom's build-helper adds stubs/rdp-native as a source root.
 */
package com.welnenia.freerdpcore.services;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class LibWelneNia {
    /** Session events; called on the library's own thread. */
    public interface EventListener {
        void onHandshaking(long instance);
        void onConnectionSuccess(long instance);
        void onConnectionFailure(long instance);
        void onGraphicsResize(long instance, int width, int height);
        void onGraphicsUpdate(long instance, int x, int y, int width, int height);
        void onDisconnected(long instance);
    }

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();

    private static final class Session {
        final StringBuilder log = new StringBuilder();
        volatile String lastError = "";
        volatile Socket socket;
        volatile boolean closing;
        volatile Thread worker;
        int width = 1024, height = 768;
        int[] frame = new int[0];
    }

    private LibWelneNia() {
    }

    public static boolean isLoaded() {
        return true;
    }

    public static long newInstance() {
        long id = NEXT.getAndIncrement();
        SESSIONS.put(id, new Session());
        return id;
    }

    public static void freeInstance(long instance) {
        disconnect(instance);
        SESSIONS.remove(instance);
    }

    /** Starts a session from command-line style arguments; false when they don't parse. */
    public static boolean connect(long instance, String[] args, EventListener listener) {
        Session s = SESSIONS.get(instance);
        if (s == null || listener == null) return false;
        Thread busy = s.worker;
        if (busy != null && busy.isAlive()) {
            log(s, "WARN", "core", "connect: session already active");
            return false;
        }
        String host = null, client = "";
        int port = 3389;
        for (String a : args) {
            try {
                if (a.startsWith("/v:")) host = a.substring(3);
                else if (a.startsWith("/port:")) port = Integer.parseInt(a.substring(6));
                else if (a.startsWith("/size:")) {
                    String[] wh = a.substring(6).split("x");
                    s.width = Integer.parseInt(wh[0]);
                    s.height = Integer.parseInt(wh[1]);
                } else if (a.startsWith("/client-hostname:")) client = a.substring(17);
                else if (a.startsWith("/log-level:")) log(s, "INFO", "core", "log level " + a.substring(11));
                else if (!(a.startsWith("/u:") || a.startsWith("/d:") || a.startsWith("/p:") || a.startsWith("/sec:")
                        || a.startsWith("/rfx-mode:") || a.startsWith("+") || a.startsWith("-"))) {
                    return badArgument(s, a);
                }
            } catch (RuntimeException e) {
                return badArgument(s, a.startsWith("/p:") ? "/p:***" : a);
            }
        }
        if (host == null || host.trim().isEmpty()) return badArgument(s, "/v:");
        if (port < 1 || port > 65535) return badArgument(s, "/port:" + port);
        if (s.width < 64 || s.height < 64 || s.width > 8192 || s.height > 8192) {
            return badArgument(s, "/size:" + s.width + "x" + s.height);
        }
        s.closing = false;
        s.lastError = "";
        log(s, "INFO", "core", "connecting to " + host + ":" + port + " as client '" + client + "', desktop "
                + s.width + "x" + s.height);
        final String h = host;
        final int p = port;
        Thread t = new Thread(() -> run(instance, s, h, p, listener), "welnenia-" + instance);
        s.worker = t;
        t.start();
        return true;
    }

    private static boolean badArgument(Session s, String arg) {
        s.lastError = "invalid argument " + arg;
        log(s, "ERROR", "client.common.cmdline", "Failed to parse command line: " + s.lastError);
        return false;
    }

    private static void run(long instance, Session s, String host, int port, EventListener l) {
        Socket socket = new Socket();
        s.socket = socket;
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        } catch (UnknownHostException e) {
            fail(s, l, instance, "ERRCONNECT_DNS_NAME_NOT_FOUND", 0x00020005, "getaddrinfo " + host + ": " + e.getMessage());
            return;
        } catch (IOException e) {
            if (s.closing) {
                log(s, "INFO", "core", "connect cancelled");
                l.onDisconnected(instance);
            } else {
                fail(s, l, instance, "ERRCONNECT_CONNECT_FAILED", 0x00020006,
                        "connect to " + host + ":" + port + " failed: " + e.getMessage());
            }
            return;
        }
        log(s, "INFO", "core.transport", "transport connected to " + socket.getRemoteSocketAddress());
        l.onHandshaking(instance);
        synchronized (s) {
            s.frame = new int[s.width * s.height];
        }
        log(s, "INFO", "core", "session ready, desktop " + s.width + "x" + s.height);
        l.onConnectionSuccess(instance);
        l.onGraphicsResize(instance, s.width, s.height);
        l.onGraphicsUpdate(instance, 0, 0, s.width, s.height);
        try (InputStream in = socket.getInputStream()) {
            byte[] buf = new byte[4096];
            while (in.read(buf) >= 0) {
                // no protocol: whatever the peer sends is dropped
            }
        } catch (IOException ignored) {
            // a reset ends the session the same way as a close
        }
        if (s.closing) {
            log(s, "INFO", "core", "disconnected by client");
        } else {
            s.lastError = "ERRCONNECT_CONNECT_TRANSPORT_FAILED";
            log(s, "ERROR", "core.transport", "transport closed by peer: ERRCONNECT_CONNECT_TRANSPORT_FAILED [0x0002000D]");
        }
        closeQuietly(socket);
        l.onDisconnected(instance);
    }

    private static void fail(Session s, EventListener l, long instance, String code, int value, String detail) {
        log(s, "ERROR", "core.tcp", detail);
        s.lastError = code;
        log(s, "ERROR", "core", String.format(Locale.ROOT, "welnenia_set_last_error: %s [0x%08X]", code, value));
        closeQuietly(s.socket);
        l.onConnectionFailure(instance);
    }

    /** Closes the transport; the worker then reports onDisconnected. Waits briefly for it. */
    public static void disconnect(long instance) {
        Session s = SESSIONS.get(instance);
        if (s == null) return;
        s.closing = true;
        closeQuietly(s.socket);
        Thread t = s.worker;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Copies the given region of the current frame into [bitmap]. */
    public static boolean updateGraphics(long instance, Bitmap bitmap, int x, int y, int width, int height) {
        Session s = SESSIONS.get(instance);
        if (s == null) return false;
        synchronized (s) {
            if (s.frame.length != s.width * s.height || bitmap.getWidth() < x + width || bitmap.getHeight() < y + height) {
                return false;
            }
            bitmap.setPixels(s.frame, y * s.width + x, s.width, x, y, width, height);
        }
        return true;
    }

    public static void sendKeyEvent(long instance, int keycode, boolean down) {
        input(instance, String.format(Locale.ROOT, "keyboard vk=0x%03X %s", keycode, down ? "down" : "up"));
    }

    public static void sendUnicodeKeyEvent(long instance, int codepoint, boolean down) {
        input(instance, String.format(Locale.ROOT, "unicode U+%04X %s", codepoint, down ? "down" : "up"));
    }

    public static void sendCursorEvent(long instance, int x, int y, int flags) {
        input(instance, String.format(Locale.ROOT, "mouse flags=0x%04X x=%d y=%d", flags, x, y));
    }

    public static String getLastErrorString(long instance) {
        Session s = SESSIONS.get(instance);
        return s == null ? "" : s.lastError;
    }

    public static String getLog(long instance) {
        Session s = SESSIONS.get(instance);
        if (s == null) return "";
        synchronized (s.log) {
            return s.log.toString();
        }
    }

    private static void input(long instance, String line) {
        Session s = SESSIONS.get(instance);
        if (s != null) log(s, "DEBUG", "core.input", line);
    }

    private static void log(Session s, String level, String tag, String message) {
        String time = new SimpleDateFormat("HH:mm:ss:SSS", Locale.ROOT).format(new Date());
        synchronized (s.log) {
            s.log.append('[').append(time).append("] [").append(level).append("][com.welnenia.")
                    .append(tag).append("] - ").append(message).append('\n');
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
