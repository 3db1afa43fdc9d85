/*
 * Watches the default network and applies the saved mobile-data policy to registered playback
 * callbacks. The first register installs one NetworkCallback, delivered on the main thread, and
 * the last unregister removes it. On a Wi-Fi to cellular switch, the playing callbacks are either
 * paused or only a toast is shown. warnIfMobileData is a separate check made when playback starts.
 * It reads the current transport directly, not the tracked state.
 */
package com.jalnevia.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class MobileDataGuard {

    /**
     * The policy is stored as an int under KEY_POLICY. Valid values 0 to 3 match the indexes of
     * switchModeLabels and switchModeHints.
     */
    private static final String PREFS = "jalnevia_settings";
    private static final String KEY_POLICY = "mobile_data_playback";
    static final int ALLOW = 0;
    /**
     * Value 1 has no named constant; on a switch it takes the toast-only branch, as WARN_EACH
     * does.
     */
    static final int PAUSE = 2;
    static final int WARN_EACH = 3;

    public static final String[] switchModeLabels = new String[]{
            "关闭",
            "切换时提醒",
            "切换时停止播放",
            "每次播放时提醒"
    };

    public static final String[] switchModeHints = new String[]{
            "使用数据流量播放时不提醒，也不自动停止。",
            "音视频播放期间从 Wi-Fi 切到数据流量时，语音与文字提醒，继续播放。",
            "音视频播放期间从 Wi-Fi 切到数据流量时停止播放。之后可手动重新播放。",
            "使用数据流量开始、继续播放或自动播放下一首、下一集时，语音与文字提醒；从 Wi-Fi 切入时也提醒。"
    };

    /**
     * Internal transport codes kept in transportType; they are not the platform's
     * NetworkCapabilities constants.
     */
    private static final int TRANSPORT_NONE = 1;
    private static final int TRANSPORT_WIFI = 2;
    private static final int TRANSPORT_CELLULAR = 3;
    private static final int TRANSPORT_OTHER = 4;

    public interface MobileDataCallback {

        boolean isPlaying();

        void pauseForMobileData();
    }

    public final Context context;
    public final ConnectivityManager connectivityManager;
    /**
     * Passed to registerDefaultNetworkCallback, so network events run on the main thread alongside
     * the callbacks' playback code.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps registration order and ignores a callback added twice, so a second unregister is not
     * needed.
     */
    public final LinkedHashSet<MobileDataCallback> callbacks = new LinkedHashSet<>();
    public ConnectivityManager.NetworkCallback networkCallback;
    public Network activeNetwork;
    public int transportType = TRANSPORT_NONE;
    /**
     * Counted only under the PAUSE policy, and counted even when nothing is playing at the switch.
     */
    public long switchCount;

    public MobileDataGuard(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static MobileDataGuard instance;

    /**
     * Built once from the application context, so the shared instance does not keep an Activity
     * alive.
     */
    public static MobileDataGuard getInstance(Context context) {
        if (instance == null) {
            instance = new MobileDataGuard(context.getApplicationContext());
        }
        return instance;
    }

    public static int getMobileDataPolicy(Context context) {
        int mode = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_POLICY, ALLOW);
        // A stored value outside 0 to 3 falls back to ALLOW; for example, 7 reads as 0.
        return (mode >= ALLOW && mode <= WARN_EACH) ? mode : ALLOW;
    }

    public static boolean isRemoteUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return scheme != null
                && !"file".equalsIgnoreCase(scheme)
                && !"content".equalsIgnoreCase(scheme)
                && !"android.resource".equalsIgnoreCase(scheme);
    }

    public void register(MobileDataCallback callback) {
        callbacks.add(callback);
        // Only the first successful registration installs the system callback; later calls only
        // add to the set. With no ConnectivityManager, callbacks are stored but never notified.
        if (networkCallback != null || connectivityManager == null) {
            return;
        }
        // Seeded from the live network so the first capability change is compared with the real
        // starting transport.
        transportType = currentTransportType();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Comparing with the current networkCallback drops events from a callback that has
                // since been replaced or cleared.
                if (networkCallback == this) {
                    activeNetwork = network;
                }
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                // Only capability changes of the network last reported by onAvailable are
                // evaluated.
                if (networkCallback != this || !network.equals(activeNetwork)) {
                    return;
                }
                int nextType = transportTypeFor(capabilities);
                // An unknown transport leaves transportType at its last known value.
                if (nextType == TRANSPORT_NONE) {
                    return;
                }
                // Only a direct Wi-Fi to cellular change triggers the policy. "Other" to cellular,
                // or cellular to cellular, does not.
                boolean wifiLostForData = transportType == TRANSPORT_WIFI && nextType == TRANSPORT_CELLULAR;
                transportType = nextType;
                if (!wifiLostForData) {
                    return;
                }
                Context app = context;
                int policy = getMobileDataPolicy(app);
                if (policy == ALLOW) {
                    return;
                }
                if (policy == PAUSE) {
                    switchCount++;
                }
                // Iterating a copy lets a callback unregister itself from inside isPlaying or
                // pauseForMobileData.
                ArrayList active = new ArrayList();
                for (MobileDataCallback playback : new ArrayList<>(callbacks)) {
                    if (playback.isPlaying()) {
                        active.add(playback);
                    }
                }
                if (active.isEmpty()) {
                    return;
                }
                String message;
                // PAUSE stops every playing callback. Policy 1 and WARN_EACH leave playback
                // running and only show the toast.
                if (policy == PAUSE) {
                    for (Object value : active) {
                        MobileDataCallback playback = (MobileDataCallback) value;
                        playback.pauseForMobileData();
                    }
                    message = "已从 Wi-Fi 切换到数据流量，已停止播放。可手动重新播放。";
                } else {
                    message = "已从 Wi-Fi 切换到数据流量，继续播放将消耗流量，请留意流量用量。";
                }
                AccessibilityHelper.showToast(app, message);
            }

            @Override
            public void onLost(Network network) {
                if (networkCallback == this && network.equals(activeNetwork)) {
                    activeNetwork = null;
                }
            }
        };
        try {
            // If registration throws, the field is cleared so the next register call tries again;
            // the callback stays in the set.
            connectivityManager.registerDefaultNetworkCallback(networkCallback, mainHandler);
        } catch (RuntimeException runtimeException) {
            networkCallback = null;
        }
    }

    public void warnIfMobileData(String url) {
        Context app = context;
        // Only WARN_EACH warns at play time, and only for remote URLs, since local files use no
        // data.
        if (getMobileDataPolicy(app) != WARN_EACH || !isRemoteUrl(url)) {
            return;
        }
        if (currentTransportType() == TRANSPORT_CELLULAR) {
            AccessibilityHelper.showToast(app, "当前使用的是数据流量，播放音视频将消耗流量，请留意流量用量。");
        }
    }

    public void unregister(MobileDataCallback callback) {
        callbacks.remove(callback);
        // The system callback is torn down only when the last callback leaves.
        if (!callbacks.isEmpty()) {
            return;
        }
        ConnectivityManager.NetworkCallback callbackToClose = networkCallback;
        // The field and cached state are reset before unregistering, so any late event fails the
        // identity check and the next register starts fresh.
        networkCallback = null;
        activeNetwork = null;
        transportType = TRANSPORT_NONE;
        if (callbackToClose == null) {
            return;
        }
        try {
            connectivityManager.unregisterNetworkCallback(callbackToClose);
        } catch (RuntimeException runtimeException) {
        }
    }

    /**
     * A missing service, no active network or any runtime exception all give TRANSPORT_NONE.
     */
    private int currentTransportType() {
        if (connectivityManager == null) {
            return TRANSPORT_NONE;
        }
        try {
            Network network = connectivityManager.getActiveNetwork();
            return transportTypeFor(connectivityManager.getNetworkCapabilities(network));
        } catch (RuntimeException runtimeException) {
            return TRANSPORT_NONE;
        }
    }

    /**
     * Wi-Fi is checked first, so a network reporting both Wi-Fi and cellular counts as Wi-Fi.
     */
    private static int transportTypeFor(NetworkCapabilities capabilities) {
        if (capabilities == null) {
            return TRANSPORT_NONE;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return TRANSPORT_WIFI;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return TRANSPORT_CELLULAR;
        } else {
            return TRANSPORT_OTHER;
        }
    }
}
