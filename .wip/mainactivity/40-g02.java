import android.widget.TextView;
import android.widget.ListView;
import android.view.View;
import android.graphics.Typeface;
import android.os.Build;
import java.util.UUID;
import org.json.JSONObject;
import org.json.JSONException;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.content.Intent;
import android.provider.Settings;
import android.os.Environment;
import android.content.pm.PackageManager;
import android.Manifest;
import android.app.AlertDialog;
    // ---- lists: selecting a row and styling rows

    /**
     * Selects row position of the given list and moves focus onto it once the row is laid out,
     * for lists in dialogs and screens alike (the main list has selectIndexItem). Positions past
     * either end are clamped, so an empty list keeps its own focus.
     */
    public void focusListItem(final ListView list, int position) {
        if (list == null || list.getCount() == 0) return;
        final int target = Math.max(0, Math.min(position, list.getCount() - 1));
        list.setSelection(target);
        list.post(() -> {
            // The list may have left the screen (its dialog closed) before the post ran.
            if (!list.isShown()) return;
            View row = list.getChildAt(target - list.getFirstVisiblePosition());
            requestFocusFor(row != null ? row : list);
        });
    }

    /**
     * Colours a list row for the current theme. The live "播放 / 自动选线" row is the default
     * choice of a line list, so it is set in bold to stand out from the plain line rows; a
     * recycled row gets its normal weight back.
     */
    public void styleListRow(TextView row, boolean autoRow) {
        row.setTextColor(textColor());
        row.setTypeface(Typeface.DEFAULT, autoRow ? Typeface.BOLD : Typeface.NORMAL);
    }

    // ---- what the server learns of this device

    /**
     * The client fields that go with account and message requests: the platform, this
     * installation's id (made once and kept in device_id_v1, the id session refreshes send) and
     * the device name the device lists show. A fresh object each call, so callers may add to it.
     */
    public JSONObject clientInfo() {
        SharedPreferences prefs = getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
        String deviceId;
        // Two first requests at once must not make two ids, so the read-or-create is one step.
        synchronized (MainActivity.class) {
            deviceId = prefs.getString("device_id_v1", "");
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString("device_id_v1", deviceId).commit();
            }
        }
        JSONObject info = new JSONObject();
        try {
            info.put("platform", "android")
                    .put("clientDeviceId", deviceId)
                    .put("deviceName", (Build.MANUFACTURER + " " + Build.MODEL).trim())
                    .put("osVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        } catch (JSONException e) {
            // put only fails for non-finite numbers, which are never written here.
            throw new IllegalStateException(e);
        }
        return info;
    }

    // ---- results of account and user requests

    /**
     * Receives a user request's reply (its "user" object and message): a registration, a user
     * lookup or an admin change to a user's VIP. ActionHandler passes each reply on through it.
     */
    public interface DialogStuff {
        void onUserResult(JSONObject result);
    }

    // ---- deferred actions

    /**
     * Runs an action that was held back until some work finished (a login check, the last of
     * several parallel loads). It is dropped once the activity is going away, since such actions
     * touch the screen.
     */
    public void runAction(Runnable action) {
        if (action == null || isFinishing() || isDestroyed()) return;
        action.run();
    }

    // ---- the lyrics page: which song it shows and the request whose reply may fill it

    /** The song whose lyrics page is open; a reply for another song is dropped. */
    public SongInfo lyricsSong;
    /** The lyrics now shown ("" until they arrive), kept for copying and reading aloud. */
    public String lyricsText = "";
    /** Raised for each lyrics request, so only the reply of the latest one fills the page. */
    public int lyricsRequestId;

    /** Shows text in a view and lets the screen reader read exactly that text. */
    public void showText(TextView view, String text) {
        if (view == null) return;
        String value = text == null ? "" : text;
        view.setText(value);
        view.setContentDescription(value);
    }

    // ---- shared storage: downloads and exports need it

    /** Whether the app may write to shared storage, where the download folder lies. */
    public boolean hasStorageAccess() {
        // From API 30 the download folder needs all-files access; below it, the write permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs the action now when storage access is granted. Otherwise the action is not run: the
     * user is told why and the system's permission screen opens, and once access is allowed the
     * same button works.
     */
    public void withStorageAccess(Runnable action) {
        if (hasStorageAccess()) {
            action.run();
            return;
        }
        showMessage("需要文件访问权限才能使用下载文件夹，请在设置页中允许后重新操作。");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException e) {
                // Some systems have only the general list of all-files access, and some neither.
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (ActivityNotFoundException none) {
                    showMessage("无法打开文件访问权限设置，请在系统设置的应用权限中允许好追访问所有文件。");
                }
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
        }
    }

    /** Request code of the storage permission request below API 30. */
    public static final int STORAGE_REQUEST_CODE = 0x5701;
