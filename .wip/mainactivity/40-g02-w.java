import android.os.Build;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.content.Intent;
import android.provider.Settings;
import android.os.Environment;
import android.content.pm.PackageManager;
import android.Manifest;
import android.app.AlertDialog;
    // ---- account requests: the token for an account and what the server learns of this device

    /**
     * The token to send with a request made for the account: refreshed first when it is close to
     * expiry. Fails when the user logged out or in again since the account was taken, so work
     * begun for one login never runs under another.
     */
    public String getAuthToken(Account account) throws IOException, JSONException {
        return SessionManager.getValidToken(account.generation, this, false);
    }

    /**
     * The 退出账号 button: asks first, as the account menu does, because logging out ends this
     * device's session; LogoutClickListener2 then clears the session and revokes the tokens.
     */
    public static void handleLogoutClick(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity)
                .setTitle("退出账号")
                .setMessage("确定要退出当前账号吗？本地播放记录不会删除。")
                .setPositiveButton("退出", new LogoutClickListener2(activity))
                .setNegativeButton("取消", null)
                .show();
    }
