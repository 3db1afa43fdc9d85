
    // ---- Session 2, H2 (list /work/tools/s2/H2.txt): MainActivity members its files call.

    /**
     * The signed-in user's nickname, as the playlist share text names its sender
     * (app.callbacks.MultiCallback): stored as user_nickname at login (LoginTask2) and after a
     * profile save (ProfileUpdateTask), removed at logout. "" when signed out or when no nickname
     * is stored, so the caller falls back to its own default ("好追用户") and never shows the
     * login phone number.
     */
    public String getUserName() {
        SharedPreferences prefs = getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
        if (prefs.getString("user_token", "").isEmpty()) return "";
        return prefs.getString("user_nickname", "").trim();
    }

    /**
     * Reloads what the screen now shows from the data the activity holds (app.audio.TaskRunnable
     * kind 17, posted with a LoadTask): the rows of the list on screen (a content list, else the
     * main list) are drawn again, so changed titles, marks and states show; a screen without a
     * list keeps its views. With announce the screen reader is told, as the reload changes
     * nothing the user can see move.
     */
    public void reloadContent(boolean announce) {
        if (isFinishing() || isDestroyed()) return;
        android.widget.ListView list = contentList != null && contentList.isShown() ? contentList
                : mainList != null && mainList.isShown() ? mainList : null;
        if (list != null) {
            android.widget.ListAdapter adapter = list.getAdapter();
            if (adapter instanceof android.widget.BaseAdapter) ((android.widget.BaseAdapter) adapter).notifyDataSetChanged();
            else list.invalidateViews();
        }
        if (announce) getWindow().getDecorView().announceForAccessibility(list != null ? "列表已刷新" : "已刷新");
    }
