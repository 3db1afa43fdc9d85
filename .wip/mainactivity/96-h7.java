import java.util.ArrayList;
import org.json.JSONObject;

    // ---- H7: search records, the live page session, an admin action on the user looked up

    /**
     * Changes the signed-in user's search records of one scope ("video", "live" or "music"):
     * kind "add", "delete" (keyword) or "clear" (keyword ""). The change is queued for the
     * server sync (SearchHistorySync) and stored at once. Returns whether the records changed, so
     * a caller syncs only then; a record that could not be stored is reported and counts as
     * unchanged.
     */
    public boolean editHistory(String scope, String kind, String keyword) {
        SearchHistorySync history;
        try {
            history = new SearchHistorySync(getSharedPreferences("jalnevia_settings", MODE_PRIVATE),
                    AccountStore.currentUserId(this));
        } catch (IllegalStateException e) {
            showToast(e.getMessage());
            return false;
        }
        synchronized (SearchHistorySync.lock) {
            try {
                JSONObject state = history.readState();
                ArrayList<String> before = SearchHistorySync.loadKeywords(scope, state);
                SearchHistorySync.appendOperation(scope, kind, keyword, state);
                // Deleting a record that is not there, or clearing an empty list, queues nothing.
                if (SearchHistorySync.loadKeywords(scope, state).equals(before)) return false;
                history.writeState(state);
                return true;
            } catch (Exception e) {
                showToast("搜索记录暂时无法保存，请重试。");
                return false;
            }
        }
    }

    /** The session of the live page: the key of its catalog load, which changes when the page reopens or the user changes. */
    public String getLiveSessionId() {
        return liveKey;
    }

    /**
     * A 管理中心 button that acts on the user looked up last (CheckBoxClickListener kind 2 reads
     * the lookup's holder when clicked): without a user it asks for a lookup first; otherwise the
     * administrator confirms, naming the user and the button's action, before action runs.
     */
    public void handleJsonClick(JSONObject user, View button, Runnable action) {
        if (user == null) {
            showToast("请先查询用户。");
            return;
        }
        CharSequence label = button instanceof TextView ? ((TextView) button).getText() : null;
        String title = label == null || label.length() == 0 ? "确认操作" : label.toString();
        confirmUserAction(user, title, "此操作会修改该用户的账号。", button, action);
    }
