package com.jalnevia.app;

import android.content.Context;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The playback-access cache of the signed-in session, and small file and text helpers.
 * <p>
 * Playback needs an active membership. PlaybackAccess asks the server and hands the user it
 * returns to updateUser; hasPlaybackAccess then answers from that user for the same token only.
 * A token change (refresh, logout) or an auth error clears or moves the cache, so no old answer
 * outlives the session it was given for. Reads and writes hold AppUtils.class.
 */
public final class AppUtils {
    private static final String PREFS = "jalnevia_settings";
    /** After this long a cached answer is checked with the server again. */
    public static final long ACCESS_CHECK_INTERVAL_MS = 5L * 60L * 1000L;
    /** vipExpireAt at or beyond this (2100-01-01) means a permanent membership. */
    public static final long PERMANENT_VIP_SECONDS = 4102444800L;
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".m4a", ".flac", ".aac", ".ogg", ".wav", ".ape", ".opus"};

    public static Context appContext;
    /** The token the cached answer belongs to; empty when there is none. */
    public static String accessToken = "";
    /** When the server last confirmed the user for accessToken (ms), 0 when never. */
    public static long accessCheckedAt;
    /** Membership end of that user, in seconds since 1970; 0 for a user without membership. */
    public static long accessExpiresAt;
    /** When accessToken last moved to a refreshed token (ms). */
    public static long accessRenewedAt;

    /** Keeps the application context, so the cached membership can be stored with the session. */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isLoggedIn(Context context) {
        return !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("user_token", "").trim().isEmpty();
    }

    /** True when there is no confirmed answer for this token yet, or it is older than the interval. */
    public static synchronized boolean needsAccessCheck(String token) {
        if (token == null || token.isEmpty() || !token.equals(accessToken) || accessCheckedAt <= 0L) return true;
        long age = System.currentTimeMillis() - accessCheckedAt;
        return age < 0L || age > ACCESS_CHECK_INTERVAL_MS;
    }

    /** Whether the user last confirmed for this token has a membership that has not ended. */
    public static synchronized boolean hasPlaybackAccess(String token) {
        if (token == null || token.isEmpty() || !token.equals(accessToken) || accessCheckedAt <= 0L) return false;
        return accessExpiresAt > System.currentTimeMillis() / 1000L;
    }

    /** Whether the cached answer was confirmed by the server for exactly this token. */
    public static synchronized boolean verifyToken(String token) {
        return token != null && !token.isEmpty() && token.equals(accessToken) && accessCheckedAt > 0L;
    }

    /**
     * Takes the user the server returned for this token. Returns false, changing nothing, when the
     * user is missing or lacks its id, so an incomplete answer never grants access.
     */
    public static synchronized boolean updateUser(String token, JSONObject user) {
        if (token == null || token.isEmpty() || user == null || user.optLong("id", 0L) <= 0L) return false;
        long expires = Math.max(0L, user.optLong("vipExpireAt", 0L));
        accessToken = token;
        accessCheckedAt = System.currentTimeMillis();
        accessExpiresAt = expires;
        Context context = appContext;
        if (context != null) {
            // VipUtils and the download service read the membership from the session settings.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean("user_is_vip", expires > System.currentTimeMillis() / 1000L)
                    .putLong("user_vip_expires_at", expires)
                    .apply();
        }
        return true;
    }

    /**
     * The session moved from oldToken to newToken. The cached answer follows only if it belonged
     * to oldToken; a user sent with the refresh replaces it.
     */
    public static synchronized void replaceToken(String oldToken, String newToken, JSONObject user) {
        if (newToken == null || newToken.isEmpty()) return;
        if (oldToken != null && oldToken.equals(accessToken)) {
            accessToken = newToken;
            accessRenewedAt = System.currentTimeMillis();
        }
        if (user != null) updateUser(newToken, user);
    }

    /** SessionManager's refresh: the same move as replaceToken. */
    public static void onTokenRefreshed(String oldToken, String newToken, JSONObject user) {
        replaceToken(oldToken, newToken, user);
    }

    // ---- files and text

    public static boolean isNonEmptyFile(File file) {
        return file != null && file.isFile() && file.length() > 0L;
    }

    /** The lower-case extension with its dot (".mp3"), or "" when the name has none. */
    public static String fileExtension(File file) {
        if (file == null) return "";
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot <= 0 || dot == name.length() - 1 ? "" : name.substring(dot).toLowerCase(Locale.ROOT);
    }

    /** Mp3Converter's name for fileExtension. */
    public static String extensionOf(File file) {
        return fileExtension(file);
    }

    /**
     * An audio file already saved in dir under this title with one of the audio extensions, the
     * first found in AUDIO_EXTENSIONS order; null when there is none.
     */
    public static File findExistingFile(File dir, String title) {
        if (dir == null || title == null || title.isEmpty()) return null;
        for (String extension : AUDIO_EXTENSIONS) {
            File candidate = new File(dir, title + extension);
            if (isNonEmptyFile(candidate)) return candidate;
        }
        return null;
    }

    /** parent/name+extension, or name (2), name (3)... when that name is taken. */
    public static File uniqueFile(File parent, String name, String extension) {
        File file = new File(parent, name + extension);
        for (int n = 2; file.exists(); n++) file = new File(parent, name + " (" + n + ")" + extension);
        return file;
    }

    /** The trimmed text cut to at most max characters; fallback when it is blank. */
    public static String limitText(int max, String value, String fallback) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) return fallback;
        if (text.codePointCount(0, text.length()) <= max) return text;
        return text.substring(0, text.offsetByCodePoints(0, max));
    }
}
