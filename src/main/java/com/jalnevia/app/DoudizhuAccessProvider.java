package com.jalnevia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The host's gate for Dou Dizhu (authority <package>.doudizhu.auth). The game runs in its own
 * process (:doudizhu) and carries only the access key the host granted when it opened the game
 * (intent extra "doudizhuAccess"); every answer here is given for that key, with the host's own
 * session, so the game never holds the user's token:
 * <ul>
 *   <li>"check": may the table run? {allowed, remainingMs, message} from /api/doudizhu/access
 *   (a membership benefit; the server decides). A refused key or a signed-out host answers
 *   allowed=false.</li>
 *   <li>"coins": the table's coin requests (extras "request", a JSON body) sent to
 *   /api/doudizhu/coins; {allowed, reply} where reply is the server's JSON text, or its refusal
 *   of the request (400) as {ok:false, error, message, requestId}.</li>
 *   <li>"activity": the table reports whether it is in the foreground (extras "foreground"),
 *   which ActivityReporter reports as the game.</li>
 *   <li>"exit": the table was left; the key is withdrawn.</li>
 *   <li>"verify": the host checks a key itself, with the same answer as "check".</li>
 * </ul>
 * A network failure is thrown (as IllegalStateException, which crosses processes), so the game
 * keeps its last deadline instead of being told no.
 */
public final class DoudizhuAccessProvider extends ContentProvider {
    /** Work the game posts once or on a timer (its one-time state report). */
    public static final ExecutorService scheduleExecutor = Executors.newSingleThreadExecutor();
    /** The game's ordinary provider calls (coins, exit), one after the other. */
    public static final ExecutorService requestExecutor = Executors.newSingleThreadExecutor();
    /** Online-table polls and lists, apart so a slow poll does not hold back other requests. */
    public static final ExecutorService onlineExecutor = Executors.newSingleThreadExecutor();

    /** Keys granted by grantAccess and not yet withdrawn, with the session generation each belongs to. */
    public static final HashMap<String, Long> grants = new HashMap<>();
    /** Whether the table last reported being in the foreground. */
    public static volatile boolean gameForeground;

    /**
     * A new access key for opening the game, bound to the current sign-in: a sign-out or another
     * sign-in (a new session generation) makes it worthless. Null when nobody is signed in.
     */
    public static String grantAccess(Context context) {
        if (!AppUtils.isLoggedIn(context)) return null;
        String key = UUID.randomUUID().toString();
        synchronized (grants) {
            grants.put(key, SessionManager.generation);
        }
        return key;
    }

    /** The session generation a key was granted for; -1 for an unknown or withdrawn key. */
    public static long generationOf(String key) {
        if (key == null || key.isEmpty()) return -1L;
        synchronized (grants) {
            Long generation = grants.get(key);
            return generation == null ? -1L : generation;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Context context = getContext();
        long generation = generationOf(arg);
        Bundle result = new Bundle();
        if ("exit".equals(method)) {
            synchronized (grants) {
                grants.remove(arg);
            }
            gameForeground = false;
            ActivityReporter.markActivity(context, false, false);
            result.putBoolean("allowed", false);
            return result;
        }
        // A key from an earlier sign-in, or none at all, is refused whatever the method.
        if (generation < 0 || generation != SessionManager.generation) {
            result.putBoolean("allowed", false);
            result.putString("message", "登录已变化，请返回好追重新进入斗地主。");
            return result;
        }
        try {
            switch (method) {
                case "check":
                case "verify":
                    putAccess(result, context, generation);
                    // The table's poll (every 500 ms) keeps its activity mark, which lasts 35 s,
                    // alive while it is in the foreground.
                    if (gameForeground) ActivityReporter.markActivity(context, true, true);
                    return result;
                case "coins": {
                    // The game applies every answer as an access answer too (allowed and
                    // remainingMs), so the coins go out only while access holds, and the answer
                    // carries the access state with it.
                    if (!putAccess(result, context, generation)) return result;
                    String request = extras == null ? null : extras.getString("request");
                    JSONObject body = new JSONObject(request == null || request.isEmpty() ? "{}" : request);
                    JSONObject reply;
                    try {
                        reply = MainActivity.ApiClient.request("POST", "/api/doudizhu/coins", body,
                                SessionManager.getValidToken(generation, context, false), 15);
                    } catch (MainActivity.ApiClient.ApiException e) {
                        if (e.status != 400) throw e;
                        // The server refused this request itself (a bad kind or request id): the
                        // table gets the refusal as the answer to it, ok false and no retry.
                        reply = new JSONObject().put("ok", false).put("error", e.code)
                                .put("message", e.getMessage()).put("requestId", body.optString("requestId", ""));
                    }
                    result.putString("reply", reply.toString());
                    return result;
                }
                case "activity":
                    gameForeground = extras != null && extras.getBoolean("foreground", false);
                    // A table in the foreground is reported as the game; leaving it clears that.
                    ActivityReporter.markActivity(context, gameForeground, true);
                    result.putBoolean("allowed", true);
                    return result;
                default:
                    return null;
            }
        } catch (MainActivity.ApiClient.ApiException e) {
            // The server refused (no membership, signed out elsewhere): the table must stop.
            if (e.status == 401 || e.status == 403) {
                result.putBoolean("allowed", false);
                result.putString("message", e.getMessage());
                return result;
            }
            throw new IllegalStateException(e.getMessage(), e);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Asks the server whether the table may run and puts its answer into result; returns allowed. */
    public static boolean putAccess(Bundle result, Context context, long generation) throws Exception {
        JSONObject reply = MainActivity.ApiClient.request("POST", "/api/doudizhu/access", new JSONObject(),
                SessionManager.getValidToken(generation, context, false), 10);
        boolean allowed = reply.optBoolean("allowed", false);
        result.putBoolean("allowed", allowed);
        result.putLong("remainingMs", reply.optLong("remainingMs", 0L));
        result.putString("message", reply.optString("message", ""));
        return allowed;
    }

    // The gate answers calls only; it holds no table of rows.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
