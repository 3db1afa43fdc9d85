package com.jalnevia.app;

import java.net.URI;
import java.util.Locale;

/**
 * The 声音巴士 (vbus.cc) addresses the app accepts: a program's source address (a vbus.cc page
 * that redirects to, or answers with, the program's audio address; VBusNetworkClient.getPlayUrl
 * requests it), the API's program item address (ProgramApi's program/item?program_id=), and the
 * checks a returned play address must pass.
 */
public final class VoiceUrlCodec {
    public static final String API_PREFIX = "/api/";
    public static final String PROGRAM_ITEM_PATH = "/api/v1/program/item";

    /**
     * The source address in one form (https://vbus.cc + path + query), or "" when raw is not a
     * vbus.cc address: https only, on vbus.cc or www.vbus.cc at the default port, no user info or
     * fragment, with a path beyond the site root, and not an API address (those answer JSON, not
     * an audio address).
     */
    public static String normalizeSourceUrl(String raw) {
        URI uri = parse(raw);
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || !isVbusHost(uri) || isBare(uri)
                || uri.getRawPath().startsWith(API_PREFIX)) {
            return "";
        }
        String query = uri.getRawQuery();
        return "https://vbus.cc" + uri.getRawPath() + (query == null || query.isEmpty() ? "" : "?" + query);
    }

    /**
     * True for an address that names no file: no path, or only "/" (where a vbus.cc page redirects
     * when the program is gone), so it is never taken as a play address.
     */
    public static boolean isBareUrl(String url) {
        URI uri = parse(url);
        return uri == null || isBare(uri);
    }

    /** True for an address of vbus.cc's API (/api/...), which is never a play address. */
    public static boolean isVbusApiUrl(String url) {
        URI uri = parse(url);
        return uri != null && isVbusHost(uri) && uri.getRawPath() != null && uri.getRawPath().startsWith(API_PREFIX);
    }

    /**
     * True for the API's program item address with a program id
     * (https://vbus.cc/api/v1/program/item?program_id=ID, as ProgramApi requests it).
     */
    public static boolean isProgramUri(String url) {
        URI uri = parse(url);
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || !isVbusHost(uri)
                || !PROGRAM_ITEM_PATH.equals(uri.getRawPath())) {
            return false;
        }
        String query = uri.getRawQuery();
        return query != null && query.matches("program_id=[A-Za-z0-9_-]{1,200}");
    }

    /** The http(s) address without user info or fragment, or null when it is anything else. */
    static URI parse(String raw) {
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty() || text.length() > 2048) return null;
        try {
            URI uri = new URI(text);
            if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
                return null;
            }
            return uri;
        } catch (Exception invalid) {
            return null;
        }
    }

    static boolean isVbusHost(URI uri) {
        String host = uri.getHost().toLowerCase(Locale.US);
        int port = uri.getPort();
        return ("vbus.cc".equals(host) || "www.vbus.cc".equals(host))
                && (port == -1 || port == ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80));
    }

    static boolean isBare(URI uri) {
        String path = uri.getRawPath();
        return path == null || path.isEmpty() || "/".equals(path);
    }
}
