import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.WindowInsets;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.widget.Button;
import java.util.ArrayList;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowInsetsController;
import app.callback.PlayerHolder;

    // ---- Shell pieces for group 03: dialogs, links, insets, the startup notice.

    /** Set while a dialog of the main screen is open; its dismiss listener clears it. */
    public boolean dialogShowing;

    /**
     * Opens the address in the browser (or whichever app handles it). False when the address is
     * empty or nothing on the phone can open it, so the caller can tell the user.
     */
    public boolean openLink(String url) {
        String target = url == null ? "" : url.trim();
        if (target.isEmpty()) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /** The padding the content root had of its own, before system bars were added to it. */
    public int[] rootBasePadding;
    /** The view rootBasePadding was read from; a new content root has its own. */
    public View rootPaddingOwner;

    /**
     * Keeps the content root clear of the status and navigation bars, display cutouts and the
     * soft keyboard: their sizes are added to the root's own padding (not to the padding of the
     * previous call, so repeated insets never add up).
     */
    public void applyRootInsets(WindowInsets insets) {
        View root = contentRoot;
        if (root == null || insets == null) return;
        if (rootPaddingOwner != root || rootBasePadding == null) {
            rootPaddingOwner = root;
            rootBasePadding = new int[]{root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()};
        }
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        int[] base = rootBasePadding;
        root.setPadding(base[0] + bars.left, base[1] + bars.top, base[2] + bars.right, base[3] + bars.bottom);
    }

    /**
     * Shows the notice the server has configured for startup (for example that the service is
     * unavailable) and keeps it, so that it can be shown again while the server cannot be reached.
     */
    public void showStartupNotice(String title, String message) {
        if (title == null || message == null || title.trim().isEmpty() || message.trim().isEmpty()) return;
        getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit()
                .putString("startup_unavailable_title_v1", title.trim())
                .putString("startup_unavailable_message_v1", message.trim())
                .apply();
        showMessageDialog(title.trim(), message.trim());
    }

    // ---- Theme of plain views and AlertDialogs (dark mode restyles them through these).

    /** AlertDialogs styled by applyDialogTheme, so that a theme change can restyle those still shown. */
    public final ArrayList<AlertDialog> openDialogs = new ArrayList<>();

    /** Text in the colour of the current theme. */
    public void applyTextTheme(TextView view) {
        if (view == null) return;
        view.setTextColor(textColor());
    }

    /** Buttons in the colours of the current theme, with their text as written (no capitals). */
    public void applyButtonTheme(Button button) {
        if (button == null) return;
        button.setAllCaps(false);
        button.setTextColor(textColor());
        // In black-and-white mode buttons stand out dark grey on black; otherwise light grey.
        button.setBackgroundTintList(ColorStateList.valueOf(blackWhiteMode ? 0xff2a2a2a : 0xffe3e7f0));
    }

    /**
     * Gives an AlertDialog the background and text colours of the current theme, now if it is
     * shown or else as soon as it is. Dialogs that have closed since are dropped from openDialogs.
     */
    public void applyDialogTheme(final AlertDialog dialog) {
        if (dialog == null) return;
        openDialogs.removeIf(d -> d != dialog && !d.isShowing());
        if (!openDialogs.contains(dialog)) openDialogs.add(dialog);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor()));
        if (dialog.isShowing()) {
            colorDialogButtons(dialog);
        } else if (dialog.getWindow() != null) {
            // The buttons exist only once the dialog is shown. Posting (rather than setting a show
            // listener) keeps the listener its creator may have set.
            dialog.getWindow().getDecorView().post(() -> colorDialogButtons(dialog));
        }
    }

    void colorDialogButtons(AlertDialog dialog) {
        int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int w : which) {
            Button b = dialog.getButton(w);
            if (b != null) b.setTextColor(textColor());
        }
        View message = dialog.findViewById(android.R.id.message);
        if (message instanceof TextView) ((TextView) message).setTextColor(textColor());
    }

    // ---- Video fullscreen, and shaking the phone to enter it (摇一摇切换全屏).

    /** What the player screen now plays; 3 is a video, the only mode shaking acts in. */
    public int playbackMode;
    /** Set while the video is shown fullscreen (landscape, system bars hidden). */
    public boolean inFullscreen;
    /** The user's 摇一摇切换全屏 setting ("shake_orientation_enabled" in jalnevia_settings). */
    public boolean shakeOrientationEnabled;
    /** The accelerometer listener while shake detection runs; null otherwise. */
    public SensorEventListener shakeListener;
    /** When the last shake was taken, so one shake (several strong readings) counts once. */
    public long lastShakeAt;

    /** Strength of a shake, in multiples of gravity, and the pause before the next one counts. */
    static final float SHAKE_THRESHOLD_G = 2.5f;
    static final long SHAKE_DEBOUNCE_MS = 1500L;

    /**
     * Starts listening to the accelerometer: a strong shake while a video plays (mode 3) and the
     * setting is on enters fullscreen. Starting twice keeps one listener.
     */
    public void startShakeDetection() {
        if (shakeListener != null) return;
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A phone without an accelerometer simply never shakes; the setting stays as chosen.
        if (accelerometer == null) return;
        shakeListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0], y = event.values[1], z = event.values[2];
                double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
                if (g < SHAKE_THRESHOLD_G) return;
                long now = System.currentTimeMillis();
                if (now - lastShakeAt < SHAKE_DEBOUNCE_MS) return;
                lastShakeAt = now;
                runOnUiThread(() -> onShake());
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        sensors.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    /** Stops listening to the accelerometer; safe when detection is not running. */
    public void stopShakeDetection() {
        SensorEventListener listener = shakeListener;
        shakeListener = null;
        if (listener == null) return;
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensors != null) sensors.unregisterListener(listener);
    }

    /** A shake: enters fullscreen when the setting is on, a video plays and it is not fullscreen yet. */
    void onShake() {
        if (isFinishing() || isDestroyed()) return;
        if (!shakeOrientationEnabled || playbackMode != 3 || inFullscreen) return;
        setFullscreen(true);
    }

    /**
     * Shows the video fullscreen (landscape, status and navigation bars hidden) or back in the
     * normal layout. Shake detection is only needed outside fullscreen, so it stops on entering
     * and starts again on leaving while the setting is on.
     */
    public void setFullscreen(boolean on) {
        if (inFullscreen == on) return;
        inFullscreen = on;
        setRequestedOrientation(on ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        WindowInsetsController controller = getWindow() == null ? null : getWindow().getInsetsController();
        if (controller != null) {
            if (on) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else {
                controller.show(WindowInsets.Type.systemBars());
            }
        }
        if (on) {
            stopShakeDetection();
        } else if (shakeOrientationEnabled && playbackMode == 3) {
            startShakeDetection();
        }
        announce(on ? "已进入全屏" : "已退出全屏");
    }

    // ---- The signed-in account as the stored session records it (jalnevia_settings).

    /**
     * Whether user is still the one signed in: the same trimmed username (the phone number used to
     * log in) while a session token is stored. Signed out counts as "", so work started as a
     * guest stays current only while nobody has signed in.
     */
    public boolean isCurrentUser(String user) {
        SharedPreferences prefs = getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
        String current = prefs.getString("user_token", "").isEmpty() ? "" : prefs.getString("username", "").trim();
        return (user == null ? "" : user.trim()).equals(current);
    }

    /** The phone number last used to log in (kept after logout so the login form can offer it). */
    public String savedPhone() {
        return getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getString("username", "").trim();
    }

    /** The session token of the signed-in user; "" when signed out. */
    public String savedToken() {
        return getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getString("user_token", "");
    }

    // ---- The video screen's Media3 player and what its frame listener records.

    /** The Media3 player of the video screen; null while no video is open. */
    public PlayerHolder player;
    /** Raised each time a video is opened, so listeners of an earlier player drop their events. */
    public int videoGeneration;
    /** Set while a video is open and meant to play; cleared when it is closed. */
    public boolean videoActive;
    /** Set while the user has paused the video, so missing frames are not taken for a stall. */
    public boolean videoPaused;
    /** When the player last released a video frame (System.currentTimeMillis()); 0 before the first. */
    public long lastFrameTime;
    /** Set by the stall check when frames stopped arriving; a new frame clears it. */
    public boolean frameStalled;

    /** Raised each time a new request replaces the one waited for, so an older wait gives up. */
    public int requestSerial;

    // ---- Address resolving (TaskCallable kind 1).

    /** The Referer the media parse service is called with: the app's own site. */
    public static final String REFERER = "https://203.0.113.10/";

    /** A playable address the parse service returned, with its stream kind (hls, dash, flv, progressive, ...). */
    public static final class ResolvedMedia {
        public final String url;
        public final String type;

        public ResolvedMedia(String url, String type) {
            this.url = url == null ? "" : url;
            this.type = type == null ? "" : type;
        }
    }
