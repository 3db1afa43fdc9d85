package com.jalnevia.app;

import android.content.Context;
import java.net.URI;

/**
 * Maps the fixed server addresses the code names onto one mirror. Where the system property
 * jalnevia.server is set (for example http://127.0.0.1:8080), a URL whose host is one of the
 * app's own service hosts keeps its path and query and takes the mirror's scheme, host and port.
 * Unset, every address stays as the code wrote it.
 */
public final class Nat64MirrorUtils {
    public static final String SERVER_PROPERTY = "jalnevia.server";

    /** Set by JalneviaApplication before any activity, service or receiver is created. */
    public static Context appContext;

    private Nat64MirrorUtils() {
    }

    /** The mirror's base URI, or null when the setting is absent or unreadable. */
    public static URI mirror() {
        String value = System.getProperty(SERVER_PROPERTY);
        if (value == null || value.trim().isEmpty()) return null;
        try {
            URI uri = new URI(value.trim());
            return uri.getHost() == null ? null : uri;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The hosts the app itself talks to: its API addresses and the example service domains, and
     * B站's search API (api.bilibili.com), which the video search (BiliSearchParser) asks directly,
     * and QQ's sign-in hosts, which the QQ QR login (QqMusicLogin) asks directly.
     */
    public static boolean isServiceHost(String host) {
        if (host == null) return false;
        String h = host.toLowerCase(java.util.Locale.ROOT);
        return h.startsWith("203.0.113.") || h.equals("example") || h.endsWith(".example")
                || h.equals("vbus.cc") || h.endsWith(".vbus.cc") || h.equals("api.bilibili.com")
                || h.equals("xui.ptlogin2.qq.com") || h.equals("ssl.ptlogin2.graph.qq.com") || h.equals("graph.qq.com")
                || h.equals("y.qq.com") || h.equals("u.y.qq.com");
    }

    /**
     * True for the mirror host itself: a URL already pointed at it is one of the app's own
     * addresses, so checks that accept only the app's hosts accept it too.
     */
    public static boolean isHostBlocked(String host) {
        URI mirror = mirror();
        return mirror != null && host != null && host.equalsIgnoreCase(mirror.getHost());
    }

    /** The URL with the mirror's scheme, host and port where the setting applies, else unchanged. */
    public static String map(String url) {
        URI mirror = mirror();
        if (mirror == null || url == null) return url;
        try {
            URI uri = new URI(url);
            if (!isServiceHost(uri.getHost())) return url;
            StringBuilder out = new StringBuilder(mirror.getScheme()).append("://").append(mirror.getHost());
            if (mirror.getPort() != -1) out.append(':').append(mirror.getPort());
            if (uri.getRawPath() != null) out.append(uri.getRawPath());
            if (uri.getRawQuery() != null) out.append('?').append(uri.getRawQuery());
            if (uri.getRawFragment() != null) out.append('#').append(uri.getRawFragment());
            return out.toString();
        } catch (Exception e) {
            return url;
        }
    }
}
