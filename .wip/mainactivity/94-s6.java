import android.content.ActivityNotFoundException;
import android.content.Intent;

    // ==== S6 (/work/tools/s3/H6.txt): members the small posted runnables and listeners of that
    // list call, where no section had them under another name.

    /**
     * A refresh of account from the server (AccountRefreshTask), posted by ActivityAction kind 0:
     * it starts only while account is still the signed-in login, so a refresh asked for a replaced
     * login reads nothing.
     */
    public void refreshAccount(Account account) {
        if (account == null || !isAccountCurrent(account)) return;
        startAccountRefresh();
    }

    /**
     * Opens the installed app packageName at its launcher screen (a row of an app list dialog,
     * ItemClickListener4 kind 1). A package that is not installed, or has no launcher screen, is
     * said to be missing. closeAfter also closes this screen once the app opened; false keeps it
     * behind the opened app, so Back returns here.
     */
    public void launchPackage(String packageName, boolean closeAfter) {
        String name = packageName == null ? "" : packageName.trim();
        Intent intent = name.isEmpty() ? null : getPackageManager().getLaunchIntentForPackage(name);
        if (intent == null) {
            showMessage("没有找到这个应用，可能尚未安装。");
            return;
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            logEvent(this, "launch_failed", name + ": " + describeError(e));
            showMessage("无法打开这个应用。");
            return;
        }
        if (closeAfter) finish();
    }
